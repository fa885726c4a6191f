/*
 * Base for prototype objects: it has a property map but no prototype, so lookups end at it.
 */
package org.valdevia.sai.internal.runtime;

/**
 * An object that serves as the prototype of others.
 */
public class PrototypeObject extends ScriptObject {

  protected PrototypeObject(PropertyMap map) {
    super(map, null);
  }
}
