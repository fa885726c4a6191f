/*
 * Holds the undefined marker and the rethrow helper used around method handle calls.
 */
package org.valdevia.sai.internal.runtime;

/**
 * Values and helpers shared by the runtime.
 */
public final class ScriptRuntime {

  /**
   * The one undefined value of the language.
   */
  public static final Object UNDEFINED = new Object() {
    @Override
    public String toString() {
      return "undefined";
    }
  };

  private ScriptRuntime() {
  }

  /**
   * Throws what a method handle threw as it is, checked or not, without a throws clause.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The erased cast throws the original throwable unchanged; the return type only lets callers
    // write throw rethrow(...).
    throw (T) thrown;
  }
}
