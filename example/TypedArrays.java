/*
 * Builds a five-element view on a fresh prototype, looks up builtins on it by name and calls them
 * through ScriptFunction.call, printing each result. sort changes the view itself, so the join
 * after it prints the sorted order. map and slice return new views on the same prototype, which
 * are joined separately.
 */
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.valdevia.sai.internal.objects.ArrayBufferView;
import org.valdevia.sai.internal.runtime.ScriptFunction;
import org.valdevia.sai.internal.runtime.ScriptObject;

/**
 * Makes a typed array and calls some of its builtins, as the engine would.
 */
public class TypedArrays {

  /**
   * A callback for map: this, then the element, its index and the view.
   */
  static Object half(Object self, Object value, Object index, Object view) {
    // map passes each element as a boxed Double, so the cast holds, and it converts the result
    // back to a number.
    return ((Double) value) / 2;
  }

  public static void main(String[] arguments) throws ReflectiveOperationException {
    ScriptObject prototype = ArrayBufferView.createPrototype();
    ArrayBufferView view = new ArrayBufferView(prototype, 3, 1, 4, 1, 5);
    ScriptFunction join = (ScriptFunction) view.get("join");
    System.out.println("join: " + join.call(view, " "));
    ScriptFunction half = ScriptFunction.createBuiltin("half", MethodHandles.lookup().findStatic(TypedArrays.class,
        "half", MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class)));
    Object halves = ((ScriptFunction) view.get("map")).call(view, half);
    System.out.println("map(half): " + join.call(halves));
    System.out.println("indexOf(1): " + ((ScriptFunction) view.get("indexOf")).call(view, 1));
    System.out.println("lastIndexOf(1): " + ((ScriptFunction) view.get("lastIndexOf")).call(view, 1));
    ((ScriptFunction) view.get("sort")).call(view);
    System.out.println("sort(): " + join.call(view));
    // -2 counts from the end: relative gives max(5 - 2, 0) = 3, and the absent end gives 5, so the
    // slice holds 4,5.
    Object tail = ((ScriptFunction) view.get("slice")).call(view, -2);
    System.out.println("slice(-2): " + join.call(tail));
  }
}
