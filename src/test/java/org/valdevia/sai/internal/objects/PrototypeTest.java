/*
 * Checks the shape of a fresh prototype: each builtin's name and arity, and that a view inherits
 * the very same function objects. It also checks that set changes only properties the receiver
 * itself holds, and only on that one prototype.
 */
package org.valdevia.sai.internal.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.valdevia.sai.internal.runtime.ScriptFunction;
import org.valdevia.sai.internal.runtime.ScriptObject;
import org.valdevia.sai.internal.runtime.ScriptRuntime;

class PrototypeTest {

  /**
   * Map.ofEntries because Map.of takes at most ten pairs. Some arities differ from the handle's
   * count: indexOf takes two parameters after this but must report 1.
   */
  private static final Map<String, Integer> ARITIES = Map.ofEntries(Map.entry("join", 1),
      Map.entry("forEach", 1), Map.entry("every", 1), Map.entry("some", 1), Map.entry("reduce", 1),
      Map.entry("reduceRight", 1), Map.entry("map", 1), Map.entry("filter", 1),
      Map.entry("indexOf", 1), Map.entry("lastIndexOf", 1), Map.entry("reverse", 0),
      Map.entry("slice", 2), Map.entry("sort", 1), Map.entry("copyWithin", 2), Map.entry("fill", 1),
      Map.entry("find", 1), Map.entry("findIndex", 1), Map.entry("keys", 0), Map.entry("values", 0),
      Map.entry("entries", 0));

  @Test
  void prototypeHoldsTheTwentyBuiltins() {
    ScriptObject prototype = ArrayBufferView.createPrototype();
    ScriptObject view = new ArrayBufferView(prototype, 1, 2);
    assertEquals("ArrayBufferView", prototype.getClassName());
    assertEquals(20, ARITIES.size());
    ARITIES.forEach((key, arity) -> {
      ScriptFunction function = assertInstanceOf(ScriptFunction.class, prototype.get(key), key);
      assertEquals(key, function.getName());
      assertEquals(arity, function.getArity(), key);
      // The view reads the very function object the prototype holds, through ScriptObject.get.
      assertSame(function, view.get(key), key);
    });
    // Views have no own properties and the prototype has no length, so the read falls through to
    // undefined.
    assertSame(ScriptRuntime.UNDEFINED, view.get("length"));
  }

  @Test
  void assignReplacesThePropertyOnThisPrototypeOnly() {
    ScriptObject prototype = ArrayBufferView.createPrototype();
    ScriptObject other = ArrayBufferView.createPrototype();
    ScriptObject view = new ArrayBufferView(prototype, 1, 2);
    Object join = prototype.get("join");
    // The view's own map is empty, so set ignores the key and the prototype's join is still read.
    view.set("join", "not on the view");
    assertSame(join, view.get("join"));
    prototype.set("join", 42);
    // set stores through the prototype's setter, and a stored null reads back as null, not
    // undefined.
    prototype.set("entries", null);
    assertEquals(42, view.get("join"));
    assertEquals(null, prototype.get("entries"));
    // A view on a second prototype still joins, so the assignments stayed on the first.
    assertEquals("1,2", Views.call(new ArrayBufferView(other, 1, 2), "join"));
  }
}
