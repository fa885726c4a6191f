/*
 * Bridges tests to script builtins: call looks up a function property on a script object and
 * invokes it with that object as receiver, while callback wraps a static method of this class as a
 * builtin function to pass in as a callback. The recording callbacks append to the shared seen
 * list, which nothing here ever clears.
 */
package org.valdevia.sai.internal.objects;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.valdevia.sai.internal.runtime.ScriptFunction;
import org.valdevia.sai.internal.runtime.ScriptObject;
import org.valdevia.sai.internal.runtime.ScriptRuntime;

/**
 * Reaches the builtins as the engine does, and holds the callbacks the tests hand them.
 */
final class Views {

  static final List<Object> seen = new ArrayList<>();

  private Views() {
  }

  static Object call(Object view, String name, Object... arguments) {
    // Throws ClassCastException if view is not a ScriptObject or the property is not a
    // ScriptFunction.
    return ((ScriptFunction) ((ScriptObject) view).get(name)).call(view, arguments);
  }

  /**
   * A builtin function on the callback of this name below.
   */
  static ScriptFunction callback(String name) throws IllegalAccessException {
    for (Method method : Views.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        // The first declared method with this name is returned.
        return ScriptFunction.createBuiltin(name, MethodHandles.lookup().unreflect(method));
      }
    }
    throw new IllegalArgumentException(name);
  }

  static Object record(Object self, Object value, Object index, Object view) {
    seen.add(List.of(self, value, index, view));
    return ScriptRuntime.UNDEFINED;
  }

  /**
   * Records the index, and is truthy for elements above 2.
   */
  static Object above2(Object self, Object value, Object index) {
    seen.add(index);
    // Returns 0 rather than false, so the result is falsy.
    return (Double) value > 2 ? "yes" : 0;
  }

  static Object doubled(Object self, Object value) {
    return (Double) value * 2;
  }

  static Object concat(Object self, Object accumulator, Object value) {
    return accumulator + "|" + value;
  }

  static Object descending(Object self, Object a, Object b) {
    // Sorts larger values first: a=1.0, b=3.0 gives 2.0, placing 3 before 1.
    return (Double) b - (Double) a;
  }
}
