/*
 * Wraps a method handle as a callable script object; call lines script arguments up with the
 * handle's parameters and invokes it.
 */
package org.valdevia.sai.internal.runtime;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A function of the language, backed by a method handle whose first parameter is this.
 */
public class ScriptFunction extends ScriptObject {

  private final String name;

  private final MethodHandle handle;

  private int arity;

  private ScriptFunction(String name, MethodHandle handle) {
    super(PropertyMap.newMap(List.of()), null);
    this.name = name;
    // Fixed arity, so the Object[] that call builds reaches a trailing array parameter as that one
    // argument instead of being collected into another array.
    this.handle = handle.asFixedArity();
    // this is not counted, so join(self, separator) gets 1; setArity can replace it later.
    this.arity = handle.type().parameterCount() - 1;
  }

  /**
   * Makes a function whose arity is the handle's parameter count, this not counted.
   */
  public static ScriptFunction createBuiltin(String name, MethodHandle handle) {
    return new ScriptFunction(name, handle);
  }

  public String getName() {
    return name;
  }

  public int getArity() {
    return arity;
  }

  public void setArity(int arity) {
    this.arity = arity;
  }

  /**
   * Calls the handle with self as this. Missing arguments are UNDEFINED and extra ones are
   * dropped, but where the last parameter is an Object[] it gets exactly the arguments past the
   * fixed ones. What the handle throws comes out as it is.
   */
  public Object call(Object self, Object... arguments) {
    int count = handle.type().parameterCount();
    // Only a trailing Object[] after this marks a rest parameter; a handle taking just this has
    // none.
    boolean rest = count > 1 && handle.type().parameterType(count - 1) == Object[].class;
    int fixed = count - 1 - (rest ? 1 : 0);
    List<Object> passed = new ArrayList<>(count);
    passed.add(self);
    for (int i = 0; i < fixed; i++) {
      passed.add(i < arguments.length ? arguments[i] : ScriptRuntime.UNDEFINED);
    }
    if (rest) {
      // reduce(self, Object...) has no fixed parameters, so every argument goes into the array;
      // with fewer arguments than fixed ones the array is empty.
      passed.add(Arrays.copyOfRange(arguments, Math.min(fixed, arguments.length), arguments.length));
    }
    try {
      return handle.invokeWithArguments(passed);
    } catch (Throwable thrown) {
      throw ScriptRuntime.rethrow(thrown);
    }
  }
}
