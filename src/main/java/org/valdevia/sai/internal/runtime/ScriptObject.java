/*
 * Represents a script object as a fixed own property map plus a prototype link. get walks up the
 * chain while set touches only the own map.
 */
package org.valdevia.sai.internal.runtime;

/**
 * An object of the language: its own properties, held in a map, and a prototype that lends it
 * the properties it does not hold.
 */
public class ScriptObject {

  private final PropertyMap map;

  /**
   * null ends the prototype chain.
   */
  private final ScriptObject proto;

  protected ScriptObject(PropertyMap map, ScriptObject proto) {
    this.map = map;
    this.proto = proto;
  }

  public ScriptObject getProto() {
    return proto;
  }

  public String getClassName() {
    return "Object";
  }

  /**
   * Reads the property from this object, else from the nearest object up its prototype chain
   * that holds it, through that object's getter; UNDEFINED where none holds it.
   */
  public Object get(String key) {
    for (ScriptObject owner = this; owner != null; owner = owner.proto) {
      AccessorProperty property = owner.map.find(key);
      if (property != null) {
        // The getter receives the holding object, not this, so a builtin read through a view is
        // read off the prototype.
        return property.get(owner);
      }
    }
    return ScriptRuntime.UNDEFINED;
  }

  /**
   * Writes the property through its setter when this object's own map holds it; the maps are
   * fixed, so any other key is left alone.
   */
  public void set(String key, Object value) {
    AccessorProperty property = map.find(key);
    if (property != null) {
      property.set(this, value);
    }
  }
}
