/*
 * Stream of map entries whose forEach hands over key and value separately; of(map) builds one over
 * the map's entry set.
 */
package app.util.mapstream;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.BaseStream;

public interface MapStream<K,V> extends BaseStream<Map.Entry<K,V>,MapStream<K,V>> {
  void forEach(BiConsumer<? super K, ? super V> action);

  static <K,V> MapStream<K,V> of(Map<? extends K,? extends V> map) {
    return new MapEntryStream(map.entrySet().stream());
  }
}
