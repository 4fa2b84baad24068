/*
 * Builds an insertion-ordered map from KeyValue pairs; a repeated key keeps its first position but
 * takes the last value.
 */
package collection;

import java.util.LinkedHashMap;
import java.util.Map;
import tuple.KeyValue;

public final class MapFactory {
  private MapFactory() {}

  /** A map of the pairs, kept in their order. */
  public static Map<Object, Object> mapOf(KeyValue[] pairs) {
    Map<Object, Object> map = new LinkedHashMap<>();
    for (KeyValue pair : pairs) {
      map.put(pair.key, pair.value);
    }
    return map;
  }
}
