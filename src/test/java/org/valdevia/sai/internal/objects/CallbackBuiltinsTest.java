/*
 * Calls builtins by name through Views.call, with callbacks from Views.callback, and checks both
 * the results and what the callbacks left in the shared list seen. Views are built on one
 * prototype per test instance, so the results of map and filter can be checked for sharing it. The
 * last test collects the wrong calls and checks that each fails with a TypeError message.
 */
package org.valdevia.sai.internal.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.valdevia.sai.internal.objects.Views.call;
import static org.valdevia.sai.internal.objects.Views.callback;
import static org.valdevia.sai.internal.objects.Views.seen;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.valdevia.sai.internal.runtime.ScriptFunction;
import org.valdevia.sai.internal.runtime.ScriptObject;
import org.valdevia.sai.internal.runtime.ScriptRuntime;

/**
 * The builtins that call a callback: forEach, every, some, reduce, reduceRight, map, filter,
 * find and findIndex.
 */
class CallbackBuiltinsTest {

  /**
   * JUnit makes a new instance for each test, so each test gets its own prototype.
   */
  private final ScriptObject prototype = ArrayBufferView.createPrototype();

  @BeforeEach
  void forget() {
    seen.clear();
  }

  private ArrayBufferView view(double... elements) {
    return new ArrayBufferView(prototype, elements);
  }

  @Test
  void forEachCallsBackInOrderWithThisArg() throws Exception {
    ArrayBufferView view = view(5, 6);
    assertSame(ScriptRuntime.UNDEFINED, call(view, "forEach", callback("record"), "this"));
    // Each call sees thisArg, the element, its index as a double and the view, in index order.
    assertEquals(List.of(List.of("this", 5.0, 0.0, view), List.of("this", 6.0, 1.0, view)), seen);
  }

  @Test
  void everyStopsAtTheFirstFalsyResult() throws Exception {
    assertEquals(false, call(view(3, 1, 4), "every", callback("above2")));
    // seen is expected to hold just two entries, so the walk stops at index 1 and never visits the
    // third element.
    assertEquals(List.of(0.0, 1.0), seen);
    assertEquals(true, call(view(3, 4), "every", callback("above2")));
  }

  @Test
  void someStopsAtTheFirstTruthyResult() throws Exception {
    assertEquals(true, call(view(1, 3, 4), "some", callback("above2")));
    // some also stops at index 1, at the first result that decides the answer.
    assertEquals(List.of(0.0, 1.0), seen);
    assertEquals(false, call(view(1, 2), "some", callback("above2")));
  }

  @Test
  void reduceFoldsFromTheLeftAndReduceRightFromTheRight() throws Exception {
    ScriptFunction concat = callback("concat");
    // Without an initial value the first element visited seeds the accumulator: reduce over 1,2,3
    // starts from 1.0 and reduceRight from 3.0.
    assertEquals("1.0|2.0|3.0", call(view(1, 2, 3), "reduce", concat));
    assertEquals("3.0|2.0|1.0", call(view(1, 2, 3), "reduceRight", concat));
    // With an initial value every element is visited, starting from x.
    assertEquals("x|1.0|2.0", call(view(1, 2), "reduce", concat, "x"));
    assertEquals("x|2.0|1.0", call(view(1, 2), "reduceRight", concat, "x"));
  }

  @Test
  void reduceTakesAnInitialValuePassedAsUndefined() throws Exception {
    // An explicit undefined still counts as an initial value, because reduce counts arguments;
    // with none, a one-element view returns its element without calling back.
    assertEquals("undefined|1.0", call(view(1), "reduce", callback("concat"), ScriptRuntime.UNDEFINED));
    assertEquals(1.0, call(view(1), "reduce", callback("concat")));
    // An empty view with an explicit undefined initial value returns it rather than throwing.
    assertSame(ScriptRuntime.UNDEFINED, call(view(), "reduceRight", callback("concat"), ScriptRuntime.UNDEFINED));
  }

  @Test
  void mapGivesANewViewOfTheResultsAsNumbers() throws Exception {
    ArrayBufferView source = view(1, 2.5);
    ScriptObject mapped = (ScriptObject) call(source, "map", callback("doubled"));
    // map builds a new view on the same prototype and leaves the source unchanged.
    assertNotSame(source, mapped);
    assertSame(prototype, mapped.getProto());
    assertEquals("2,5", call(mapped, "join"));
    assertEquals("1,2.5", call(source, "join"));
  }

  @Test
  void filterKeepsTheElementsWithTruthyResults() throws Exception {
    ScriptObject kept = (ScriptObject) call(view(3, 1, 4), "filter", callback("above2"));
    assertSame(prototype, kept.getProto());
    // filter trims the kept elements into a shorter view, here 3 and 4.
    assertEquals("3,4", call(kept, "join"));
  }

  @Test
  void findAndFindIndexGiveTheFirstMatch() throws Exception {
    assertEquals(3.0, call(view(1, 3, 4), "find", callback("above2")));
    assertEquals(1.0, call(view(1, 3, 4), "findIndex", callback("above2")));
    assertSame(ScriptRuntime.UNDEFINED, call(view(1, 2), "find", callback("above2")));
    // With no match findIndex gives -1 as a double, while find gives undefined.
    assertEquals(-1.0, call(view(1, 2), "findIndex", callback("above2")));
  }

  @Test
  void mistakesAreTypeErrors() throws Exception {
    ScriptFunction join = (ScriptFunction) prototype.get("join");
    // Each case fails in view, function or reduce's empty check; the join case expects the
    // prototype itself to be rejected as this.
    List<Executable> mistakes = List.of(
        () -> call(view(1), "forEach", "not a function"),
        () -> call(view(1), "sort", 42),
        () -> join.call(prototype, ","),
        () -> call(view(), "reduce", callback("concat")),
        () -> call(view(), "reduceRight", callback("concat")));
    for (Executable mistake : mistakes) {
      // Expecting RuntimeException accepts the IllegalArgumentException, which ScriptFunction.call
      // rethrows unchanged.
      assertTrue(assertThrows(RuntimeException.class, mistake).getMessage().startsWith("TypeError"));
    }
  }
}
