/*
 * Builds small views on a per-instance prototype and checks each builtin's result through join,
 * which prints numbers the language's way. The cases hit the edges of relative indices, number
 * printing, in-place changes and iterators that read the view lazily.
 */
package org.valdevia.sai.internal.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.valdevia.sai.internal.objects.Views.call;
import static org.valdevia.sai.internal.objects.Views.callback;

import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.valdevia.sai.internal.runtime.ScriptObject;
import org.valdevia.sai.internal.runtime.ScriptRuntime;

/**
 * The builtins that print, search, copy and rearrange the elements, and the iterators.
 */
class ElementBuiltinsTest {

  private final ScriptObject prototype = ArrayBufferView.createPrototype();

  private ArrayBufferView view(double... elements) {
    return new ArrayBufferView(prototype, elements);
  }

  @Test
  void joinPrintsNumbersAsTheLanguageDoes() {
    ArrayBufferView view =
        view(1, 0.5, Double.NaN, Double.NEGATIVE_INFINITY, -0.0, 1e21, 1e-7, 123e-20, 1e23, Double.MIN_VALUE);
    // -0 prints as 0, 1e21 is the first whole number in exponent form, 1e-7 the first small one,
    // and Double.MIN_VALUE prints with its shortest digits as 5e-324.
    assertEquals("1,0.5,NaN,-Infinity,0,1e+21,1e-7,1.23e-18,1e+23,5e-324",
        call(view, "join", ScriptRuntime.UNDEFINED));
    // 1e-6 is the smallest value still printed without an exponent; the separator is used as
    // given.
    assertEquals("0.000001 - 100", call(view(1e-6, 100), "join", " - "));
  }

  @Test
  void indexOfSearchesForwardFromFromIndex() {
    ArrayBufferView view = view(1, 2, 1, Double.NaN);
    assertEquals(0.0, call(view, "indexOf", 1));
    assertEquals(2.0, call(view, "indexOf", 1, 1));
    // -2 on a length of 4 starts at index 2; an Integer and a Double both match as numbers.
    assertEquals(2.0, call(view, "indexOf", 1.0, -2));
    // From index 3 only NaN remains, which never equals 1.
    assertEquals(-1.0, call(view, "indexOf", 1, -1));
    // A string never matches, and NaN is not found even where the view holds it.
    assertEquals(-1.0, call(view, "indexOf", "1"));
    assertEquals(-1.0, call(view, "indexOf", Double.NaN));
  }

  @Test
  void lastIndexOfSearchesBackFromFromIndexWhenPassed() {
    ArrayBufferView view = view(1, 2, 1);
    assertEquals(2.0, call(view, "lastIndexOf", 1));
    assertEquals(0.0, call(view, "lastIndexOf", 1, 1));
    assertEquals(1.0, call(view, "lastIndexOf", 2));
    // An explicit undefined fromIndex converts to 0, so only index 0, holding 1, is checked.
    assertEquals(-1.0, call(view, "lastIndexOf", 2, ScriptRuntime.UNDEFINED));
    // -4 on a length of 3 gives a start of -1, so nothing is searched.
    assertEquals(-1.0, call(view, "lastIndexOf", 1, -4));
  }

  @Test
  void reverseWorksInPlace() {
    ArrayBufferView view = view(1, 2, 3);
    assertSame(view, call(view, "reverse"));
    assertEquals("3,2,1", call(view, "join"));
  }

  @Test
  void sliceCountsNegativeIndicesFromTheEnd() {
    ArrayBufferView view = view(1, 2, 3, 4);
    ScriptObject tail = (ScriptObject) call(view, "slice", 1);
    assertSame(prototype, tail.getProto());
    assertEquals("2,3,4", call(tail, "join"));
    assertEquals("2,3", call(call(view, "slice", -3, -1), "join"));
    // An end before the start gives an empty view, not a reversed one.
    assertEquals("", call(call(view, "slice", 3, 1), "join"));
  }

  @Test
  void sortIsNumericWithNaNLastOrByComparefn() throws Exception {
    ArrayBufferView view = view(3, Double.NaN, 10, -1, 2);
    assertSame(view, call(view, "sort"));
    // NaN sorts last and -1 before 2, compared as numbers rather than as strings.
    assertEquals("-1,2,3,10,NaN", call(view, "join"));
    assertEquals("10,3,2,-1", call(call(view(3, 10, -1, 2), "sort", callback("descending")), "join"));
  }

  @Test
  void copyWithinCopiesARangeInPlace() {
    ArrayBufferView view = view(1, 2, 3, 4, 5);
    assertSame(view, call(view, "copyWithin", 0, 3));
    // Copies 4,5 from index 3 to index 0; then copyWithin(1, 0, -2) copies min(3, 4) = 3 elements,
    // 4,5,3, to index 1.
    assertEquals("4,5,3,4,5", call(view, "join"));
    call(view, "copyWithin", 1, 0, -2);
    assertEquals("4,4,5,3,5", call(view, "join"));
  }

  @Test
  void fillSetsARangeToTheValueAsANumber() {
    ArrayBufferView view = view(1, 2, 3, 4);
    // The string 7 is converted to a number, and end -1 stops before the last element.
    assertSame(view, call(view, "fill", "7", 1, -1));
    assertEquals("1,7,7,4", call(view, "join"));
    // With no start or end the whole view is filled; true converts to 1.
    call(view, "fill", true);
    assertEquals("1,1,1,1", call(view, "join"));
  }

  @Test
  void keysValuesAndEntriesIterateTheViewAsItGoes() {
    ArrayBufferView view = view(5, 6);
    Iterator<?> keys = (Iterator<?>) call(view, "keys");
    Iterator<?> values = (Iterator<?>) call(view, "values");
    Iterator<?> entries = (Iterator<?>) call(view, "entries");
    assertEquals(0.0, keys.next());
    assertEquals(5.0, values.next());
    // The fill lands between next calls, so values and entries already see 9 although they were
    // made before it.
    call(view, "fill", 9);
    assertArrayEquals(new Object[]{0.0, 9.0}, (Object[]) entries.next());
    assertEquals(1.0, keys.next());
    assertEquals(9.0, values.next());
    assertArrayEquals(new Object[]{1.0, 9.0}, (Object[]) entries.next());
    // All three iterators end after the two elements.
    assertFalse(keys.hasNext() || values.hasNext() || entries.hasNext());
  }
}
