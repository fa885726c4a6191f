/*
 * Pairs a property key with a getter and a setter handle. ScriptObject finds it by key in a
 * PropertyMap and calls get or set, passing the object that holds it.
 */
package org.valdevia.sai.internal.runtime;

import java.lang.invoke.MethodHandle;

/**
 * A property whose value is read and written through a getter and a setter handle, both taking
 * the object whose map holds the property as their receiver.
 */
public final class AccessorProperty {

  private final String key;

  private final int flags;

  private final MethodHandle getter;

  private final MethodHandle setter;

  private AccessorProperty(String key, int flags, MethodHandle getter, MethodHandle setter) {
    this.key = key;
    this.flags = flags;
    this.getter = getter;
    this.setter = setter;
  }

  public static AccessorProperty create(String key, int flags, MethodHandle getter, MethodHandle setter) {
    return new AccessorProperty(key, flags, getter, setter);
  }

  public String getKey() {
    return key;
  }

  /**
   * Reads the value through the getter, with owner as its receiver.
   */
  Object get(ScriptObject owner) {
    try {
      // invoke adapts the call to the handle's type, and anything the getter throws, checked or
      // not, is rethrown unchanged.
      return getter.invoke(owner);
    } catch (Throwable thrown) {
      throw ScriptRuntime.rethrow(thrown);
    }
  }

  /**
   * Writes the value through the setter, with owner as its receiver.
   */
  void set(ScriptObject owner, Object value) {
    try {
      // Whatever the setter throws leaves unchanged, as in get.
      setter.invoke(owner, value);
    } catch (Throwable thrown) {
      throw ScriptRuntime.rethrow(thrown);
    }
  }
}
