/*
 * The map of running transitions by scene root: the served androidx.collection ArrayMap.
 */
package collection;

import androidx.collection.ArrayMap;

public final class SmallMap extends ArrayMap<Object, Object> {
}
