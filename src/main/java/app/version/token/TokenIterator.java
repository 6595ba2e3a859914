/*
 * Adapts a TokenSource, whose nextValue returns null when exhausted, to an Iterator with one token
 * of lookahead: hasNext fetches and buffers a token, and next hands it out and clears the buffer
 * so the following hasNext fetches afresh.
 */
package app.version.token;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class TokenIterator implements Iterator {
  private TokenSource source;
  private boolean buffered;
  private String nextToken;

  TokenIterator(TokenSource source) {
    this.source = source;
    this.buffered = false;
  }

  @Override
  public final boolean hasNext() {
    if (!this.buffered) {
      this.nextToken = this.source.nextValue();
      this.buffered = this.nextToken != null;
    }

    return this.buffered;
  }

  @Override
  public final Object next() {
    if (this.hasNext()) {
      this.buffered = false;
      return this.nextToken;
    } else throw new NoSuchElementException();
  }
}
