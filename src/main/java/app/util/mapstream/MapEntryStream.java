/*
 * Adapts a stream of map entries to MapStream, passing iteration, splitting, parallel state and
 * closing through to the wrapped stream. forEach unpacks each entry, so callers get key and value
 * as two arguments instead of a Map.Entry. The mode-switching methods hand back a MapStream over
 * whatever stream the wrapped one derives.
 */
package app.util.mapstream;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.stream.BaseStream;
import java.util.stream.Stream;

final class MapEntryStream<K,V> implements MapStream {
  private final Stream<Map.Entry<K,V>> stream;

  MapEntryStream(Stream<? extends Map.Entry<? extends K,? extends V>> stream) {
    // A null stream is rejected here rather than on first use; the unchecked cast drops the
    // wildcards, which holds up while entries are only read.
    this.stream = (Stream<Map.Entry<K,V>>)Objects.requireNonNull(stream);
  }

  @Override
  public final Iterator<Map.Entry<K,V>> iterator() { return stream.iterator(); }

  @Override
  public final Spliterator<Map.Entry<K,V>> spliterator() { return stream.spliterator(); }

  @Override
  public final boolean isParallel() { return stream.isParallel(); }

  @Override
  public final void close() { stream.close(); }

  @Override
  public final void forEach(BiConsumer action) {
    Objects.requireNonNull(action);
    // This is a terminal operation on the wrapped stream, so the wrapper cannot be traversed again
    // afterwards.
    stream.forEach((entry) -> action.accept(entry.getKey(), entry.getValue()));
  }

  // The derived stream is only wrapped again when it differs from the current one.
  @Override
  public final BaseStream onClose(Runnable closeHandler) {
    Stream result = this.stream.onClose(closeHandler);
    return this.stream == result ? this : new MapEntryStream(result);
  }

  @Override
  public final BaseStream unordered() {
    Stream result = this.stream.unordered();
    return this.stream == result ? this : new MapEntryStream(result);
  }

  @Override
  public final BaseStream parallel() {
    Stream result = this.stream.parallel();
    return this.stream == result ? this : new MapEntryStream(result);
  }

  @Override
  public final BaseStream sequential() {
    Stream result = this.stream.sequential();
    return this.stream == result ? this : new MapEntryStream(result);
  }
}
