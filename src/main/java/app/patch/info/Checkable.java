/*
 * Contract for any object that can report whether it is valid.
 */
package app.patch.info;

public interface Checkable {
  boolean isValid();
}
