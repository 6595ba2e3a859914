/*
 * Exposes a TokenSource as an ordered spliterator of non-null strings of unknown size, so that
 * tokens can feed a stream. Each tryAdvance pulls one token, and a null from the source ends
 * traversal. Splitting is inherited from AbstractSpliterator, which copies tokens into array
 * batches.
 */
package app.version.token;

import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;

final class TokenSpliterator extends Spliterators.AbstractSpliterator<String> {
  private TokenSource source;

  TokenSpliterator(long estimatedSize, int characteristics, TokenSource source) {
    // Long.MAX_VALUE marks the size as unknown.
    super(Long.MAX_VALUE, Spliterator.NONNULL | Spliterator.ORDERED);
    this.source = source;
  }

  @Override
  public final boolean tryAdvance(Consumer<? super String> action) {
    Objects.requireNonNull(action);
    String nextToken;
    // A null is never passed to the action, which keeps the NONNULL characteristic true.
    if ((nextToken = this.source.nextValue()) != null) {
      action.accept(nextToken);
      return true;
    } else return false;
  }
}
