package app.version.token;

/**
 * Hands out tokens one at a time; null ends them.
 */
public interface TokenSource {

	String nextValue();

}
