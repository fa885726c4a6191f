/*
 * Indexes accessor properties by key for ScriptObject lookups; the set is fixed when the map is
 * built, with nothing to add or remove.
 */
package org.valdevia.sai.internal.runtime;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fixed set of properties, found by key.
 */
public final class PropertyMap {

  private final Map<String, AccessorProperty> properties = new LinkedHashMap<>();

  private PropertyMap(Collection<AccessorProperty> properties) {
    for (AccessorProperty property : properties) {
      // A later property with the same key replaces an earlier one.
      this.properties.put(property.getKey(), property);
    }
  }

  public static PropertyMap newMap(Collection<AccessorProperty> properties) {
    return new PropertyMap(properties);
  }

  /**
   * Returns the property with this key, or null when the map holds none.
   */
  public AccessorProperty find(String key) {
    return properties.get(key);
  }
}
