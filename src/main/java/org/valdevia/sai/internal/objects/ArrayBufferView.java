/*
 * Implements the typed-array builtins over a double array that each view keeps for its whole life.
 * Each builtin is a static method taking this as an Object. It checks this through view and any
 * callback through function, and converts arguments with toNumber, toInteger and toBoolean. Index
 * arguments go through relative, so negative values count from the end. reverse, sort, copyWithin
 * and fill write into the same array and return the view; map, filter and slice build a new view
 * on the same prototype.
 */
package org.valdevia.sai.internal.objects;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.valdevia.sai.internal.runtime.PropertyMap;
import org.valdevia.sai.internal.runtime.ScriptFunction;
import org.valdevia.sai.internal.runtime.ScriptObject;
import org.valdevia.sai.internal.runtime.ScriptRuntime;

/**
 * A typed array: a view holding its elements as numbers. The static methods are the builtins of
 * its prototype, each the same-named %TypedArray%.prototype method of the ECMAScript standard.
 */
public class ArrayBufferView extends ScriptObject {

  /**
   * Optional sign, then Infinity or digits with an optional point and exponent, as in -1.5e3 or
   * .5; matches go to Double.parseDouble.
   */
  private static final Pattern DECIMAL =
      Pattern.compile("[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");

  /**
   * Unsigned hex, octal and binary literals; the letter after the 0 picks the radix in toNumber.
   */
  private static final Pattern RADIX = Pattern.compile("0([xX][0-9a-fA-F]+|[oO][0-7]+|[bB][01]+)");

  private final double[] elements;

  public ArrayBufferView(ScriptObject prototype, double... elements) {
    // The own map is empty, so every get falls through to the prototype, and a view has no own
    // length property.
    super(PropertyMap.newMap(List.of()), prototype);
    // The given array is kept, not copied, so a caller still holding it sees what the mutating
    // builtins write.
    this.elements = elements;
  }

  /**
   * Makes a new prototype for views, holding the twenty builtins.
   */
  public static ScriptObject createPrototype() {
    return new ArrayBufferView$Prototype();
  }

  public static String join(Object self, Object separator) {
    double[] elements = view(self).elements;
    // An undefined separator means a comma; any other value is printed, so null joins with null.
    // An empty view gives the empty string.
    String glue = separator == ScriptRuntime.UNDEFINED ? "," : toString(separator);
    StringBuilder joined = new StringBuilder();
    for (int k = 0; k < elements.length; k++) {
      joined.append(k == 0 ? "" : glue).append(toString(elements[k]));
    }
    return joined.toString();
  }

  public static Object forEach(Object self, Object callbackfn, Object thisArg) {
    ArrayBufferView view = view(self);
    ScriptFunction callback = function(callbackfn);
    for (int k = 0; k < view.elements.length; k++) {
      callback.call(thisArg, view.elements[k], (double) k, view);
    }
    return ScriptRuntime.UNDEFINED;
  }

  public static boolean every(Object self, Object callbackfn, Object thisArg) {
    // every is true when no element gives a falsy result, so searching for the first false answers
    // it; an empty view gives true.
    return findIndex(self, callbackfn, thisArg, false) < 0;
  }

  public static boolean some(Object self, Object callbackfn, Object thisArg) {
    return findIndex(self, callbackfn, thisArg, true) >= 0;
  }

  /**
   * args holds the callback, then the initial value when one is passed.
   */
  public static Object reduce(Object self, Object... args) {
    return reduce(self, args, false);
  }

  public static Object reduceRight(Object self, Object... args) {
    return reduce(self, args, true);
  }

  public static Object map(Object self, Object callbackfn, Object thisArg) {
    ArrayBufferView view = view(self);
    ScriptFunction callback = function(callbackfn);
    double[] mapped = new double[view.elements.length];
    for (int k = 0; k < mapped.length; k++) {
      // Results go through toNumber, so a returned string 3 stores 3 and undefined stores NaN.
      mapped[k] = toNumber(callback.call(thisArg, view.elements[k], (double) k, view));
    }
    return new ArrayBufferView(view.getProto(), mapped);
  }

  public static Object filter(Object self, Object callbackfn, Object thisArg) {
    ArrayBufferView view = view(self);
    ScriptFunction callback = function(callbackfn);
    double[] kept = new double[view.elements.length];
    int count = 0;
    for (int k = 0; k < kept.length; k++) {
      if (toBoolean(callback.call(thisArg, view.elements[k], (double) k, view))) {
        kept[count++] = view.elements[k];
      }
    }
    return new ArrayBufferView(view.getProto(), Arrays.copyOf(kept, count));
  }

  public static double indexOf(Object self, Object searchElement, Object fromIndex) {
    double[] elements = view(self).elements;
    double n = toInteger(fromIndex);
    // Clamps the start into 0..length: on a length of 4, fromIndex -2 starts at 2, 9 starts at 4
    // and finds nothing, and undefined converts to NaN and then to 0.
    int k = (int) (n >= 0 ? Math.min(n, elements.length) : Math.max(elements.length + n, 0));
    for (; k < elements.length; k++) {
      // Only numbers can match, compared with ==, so a string 1 never matches and NaN never equals
      // itself.
      if (searchElement instanceof Number && elements[k] == ((Number) searchElement).doubleValue()) {
        return k;
      }
    }
    return -1;
  }

  /**
   * args holds the search element, then fromIndex when one is passed.
   */
  public static double lastIndexOf(Object self, Object... args) {
    double[] elements = view(self).elements;
    Object searchElement = args.length > 0 ? args[0] : ScriptRuntime.UNDEFINED;
    // Without a fromIndex the search starts at the last element; a passed undefined converts to 0,
    // so only index 0 is checked.
    double n = args.length > 1 ? toInteger(args[1]) : elements.length - 1;
    // A start below -length leaves k negative and the loop never runs: -4 on a length of 3 gives
    // -1.
    int k = (int) (n >= 0 ? Math.min(n, elements.length - 1) : elements.length + n);
    for (; k >= 0; k--) {
      if (searchElement instanceof Number && elements[k] == ((Number) searchElement).doubleValue()) {
        return k;
      }
    }
    return -1;
  }

  public static Object reverse(Object self) {
    ArrayBufferView view = view(self);
    double[] elements = view.elements;
    for (int lower = 0, upper = elements.length - 1; lower < upper; lower++, upper--) {
      double swapped = elements[lower];
      elements[lower] = elements[upper];
      elements[upper] = swapped;
    }
    return view;
  }

  public static Object slice(Object self, Object start, Object end) {
    ArrayBufferView view = view(self);
    int length = view.elements.length;
    int k = relative(start, length, 0);
    int last = relative(end, length, length);
    // An end before the start gives an empty range, not a reversed one: slice(3, 1) becomes
    // copyOfRange(3, 3).
    return new ArrayBufferView(view.getProto(), Arrays.copyOfRange(view.elements, k, Math.max(k, last)));
  }

  /**
   * Sorts numerically, NaN last and -0 before +0, unless comparefn is given.
   */
  public static ScriptObject sort(Object self, Object comparefn) {
    // comparefn is checked before this, so a non-function such as 42 is a TypeError before the
    // view is looked at.
    ScriptFunction compare = comparefn == ScriptRuntime.UNDEFINED ? null : function(comparefn);
    ArrayBufferView view = view(self);
    if (compare == null) {
      Arrays.sort(view.elements);
      return view;
    }
    Double[] sorted = Arrays.stream(view.elements).boxed().toArray(Double[]::new);
    Arrays.sort(sorted, (a, b) -> {
      double order = toNumber(compare.call(ScriptRuntime.UNDEFINED, a, b));
      // Only the sign of the script's result counts; NaN makes both tests false, so it counts as
      // equal.
      return order < 0 ? -1 : order > 0 ? 1 : 0;
    });
    for (int k = 0; k < sorted.length; k++) {
      view.elements[k] = sorted[k];
    }
    return view;
  }

  public static Object copyWithin(Object self, Object target, Object start, Object end) {
    ArrayBufferView view = view(self);
    int length = view.elements.length;
    int to = relative(target, length, 0);
    int from = relative(start, length, 0);
    // count is capped by the source range and by the room after target: copyWithin(1, 0, -2) on
    // five elements copies min(3 - 0, 5 - 1) = 3. System.arraycopy copies overlapping ranges as if
    // through a temporary array.
    int count = Math.min(relative(end, length, length) - from, length - to);
    if (count > 0) {
      System.arraycopy(view.elements, from, view.elements, to, count);
    }
    return view;
  }

  public static Object fill(Object self, Object value, Object start, Object end) {
    ArrayBufferView view = view(self);
    double number = toNumber(value);
    int length = view.elements.length;
    int k = relative(start, length, 0);
    int last = relative(end, length, length);
    if (k < last) {
      Arrays.fill(view.elements, k, last, number);
    }
    return view;
  }

  public static Object find(Object self, Object predicate, Object thisArg) {
    int k = findIndex(self, predicate, thisArg, true);
    return k < 0 ? ScriptRuntime.UNDEFINED : (Object) ((ArrayBufferView) self).elements[k];
  }

  public static double findIndex(Object self, Object predicate, Object thisArg) {
    return findIndex(self, predicate, thisArg, true);
  }

  public static Object keys(Object self) {
    return iterator(view(self), k -> (double) k);
  }

  public static Object values(Object self) {
    ArrayBufferView view = view(self);
    return iterator(view, k -> view.elements[k]);
  }

  public static Object entries(Object self) {
    ArrayBufferView view = view(self);
    return iterator(view, k -> new Object[]{(double) k, view.elements[k]});
  }

  /**
   * Index of the first element whose predicate result converts to wanted, else -1.
   */
  private static int findIndex(Object self, Object predicate, Object thisArg, boolean wanted) {
    ArrayBufferView view = view(self);
    ScriptFunction callback = function(predicate);
    for (int k = 0; k < view.elements.length; k++) {
      // every passes wanted as false; some, find and findIndex pass true. The loop stops at the
      // first element giving wanted.
      if (toBoolean(callback.call(thisArg, view.elements[k], (double) k, view)) == wanted) {
        return k;
      }
    }
    return -1;
  }

  private static Object reduce(Object self, Object[] args, boolean fromRight) {
    ArrayBufferView view = view(self);
    ScriptFunction callback = function(args.length > 0 ? args[0] : ScriptRuntime.UNDEFINED);
    int length = view.elements.length;
    // The number of args, not their values, decides whether an initial value was given, so an
    // explicit undefined counts as one.
    if (length == 0 && args.length < 2) {
      throw typeError("reduce of an empty view with no initial value");
    }
    int step = fromRight ? -1 : 1;
    int k = fromRight ? length - 1 : 0;
    Object accumulator;
    if (args.length > 1) {
      accumulator = args[1];
    } else {
      // Without an initial value the first element visited seeds the accumulator and is skipped:
      // reduce over 1,2,3 starts at 1 and calls back for indices 1 and 2.
      accumulator = view.elements[k];
      k += step;
    }
    for (; k >= 0 && k < length; k += step) {
      accumulator = callback.call(ScriptRuntime.UNDEFINED, accumulator, view.elements[k], (double) k, view);
    }
    return accumulator;
  }

  /**
   * An iterator that reads the view as it goes, giving at(k) for each index k.
   */
  private static Iterator<Object> iterator(ArrayBufferView view, IntFunction<Object> at) {
    return new Iterator<Object>() {
      private int next;

      @Override
      public boolean hasNext() {
        return next < view.elements.length;
      }

      @Override
      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        // at runs when next is called, not when the iterator is made, so writes to the view in
        // between show up.
        return at.apply(next++);
      }
    };
  }

  private static ArrayBufferView view(Object self) {
    if (!(self instanceof ArrayBufferView)) {
      throw typeError("this is not an ArrayBufferView");
    }
    return (ArrayBufferView) self;
  }

  private static ScriptFunction function(Object value) {
    if (!(value instanceof ScriptFunction)) {
      throw typeError(value + " is not a function");
    }
    return (ScriptFunction) value;
  }

  private static IllegalArgumentException typeError(String message) {
    return new IllegalArgumentException("TypeError: " + message);
  }

  /**
   * The index that a relative index argument names in a view of this length: negative counts
   * from the end, and undefined gives absent.
   */
  private static int relative(Object index, int length, int absent) {
    if (index == ScriptRuntime.UNDEFINED) {
      return absent;
    }
    double n = toInteger(index);
    // Clamps into 0..length: on a length of 5, -2 gives 3, -9 gives 0 and 9 gives 5.
    return (int) (n < 0 ? Math.max(length + n, 0) : Math.min(n, length));
  }

  private static double toInteger(Object value) {
    double number = toNumber(value);
    // Truncates toward zero: -1.5 gives -1 and NaN gives 0. Infinities pass through for callers to
    // clamp.
    return Double.isNaN(number) ? 0 : number < 0 ? Math.ceil(number) : Math.floor(number);
  }

  private static double toNumber(Object value) {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? 1 : 0;
    }
    if (value == null) {
      return 0;
    }
    if (value instanceof String) {
      String text = ((String) value).strip();
      if (text.isEmpty()) {
        return 0;
      }
      if (DECIMAL.matcher(text).matches()) {
        return Double.parseDouble(text);
      }
      if (RADIX.matcher(text).matches()) {
        char radix = Character.toLowerCase(text.charAt(1));
        // BigInteger takes any number of digits and doubleValue rounds large values rather than
        // overflowing; 0x1F gives 31.
        return new BigInteger(text.substring(2), radix == 'x' ? 16 : radix == 'o' ? 8 : 2).doubleValue();
      }
    }
    return Double.NaN;
  }

  private static boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      double number = ((Number) value).doubleValue();
      return number != 0 && !Double.isNaN(number);
    }
    if (value instanceof String) {
      return !((String) value).isEmpty();
    }
    return value != null && value != ScriptRuntime.UNDEFINED;
  }

  private static String toString(Object value) {
    // Numbers print in the language's style, anything else through String.valueOf, so undefined
    // prints as undefined.
    return value instanceof Number ? toString(((Number) value).doubleValue()) : String.valueOf(value);
  }

  /**
   * Prints a number as the language does: the shortest digits, without a fraction when it is
   * whole, and in exponent form below 1e-6 or from 1e21.
   */
  private static String toString(double number) {
    if (Double.isNaN(number)) {
      return "NaN";
    }
    if (number == 0) {
      return "0";
    }
    if (Double.isInfinite(number)) {
      return number > 0 ? "Infinity" : "-Infinity";
    }
    BigDecimal exact = new BigDecimal(Math.abs(number));
    BigDecimal decimal;
    int precision = 0;
    do {
      // Tries one, two, three significant digits until the rounded value reads back as the same
      // double: for 2.5, one digit rounds half-even to 2, which differs, and two digits give 2.5.
      decimal = exact.round(new MathContext(++precision, RoundingMode.HALF_EVEN));
    } while (decimal.doubleValue() != Math.abs(number));
    decimal = decimal.stripTrailingZeros();
    String digits = decimal.unscaledValue().toString();
    int k = digits.length();
    // digits holds k significant digits and n places the decimal point: 2.5 has digits 25 and
    // scale 1, so k = 2 and n = 1.
    int n = k - decimal.scale();
    String sign = number < 0 ? "-" : "";
    if (k <= n && n <= 21) {
      // Whole numbers up to 21 digits get zeros appended: 100 has digits 1 and n = 3, giving 100.
      return sign + digits + "0".repeat(n - k);
    }
    if (0 < n && n <= 21) {
      return sign + digits.substring(0, n) + "." + digits.substring(n);
    }
    if (-6 < n && n <= 0) {
      // Small values down to 1e-6 get leading zeros: 1e-6 has n = -5 and prints 0.000001.
      return sign + "0." + "0".repeat(-n) + digits;
    }
    String fraction = k == 1 ? "" : "." + digits.substring(1);
    // Otherwise exponent form with one digit before the point: 1e21 has n = 22 and prints 1e+21,
    // and 1e-7 has n = -6 and prints 1e-7.
    return sign + digits.charAt(0) + fraction + "e" + (n - 1 < 0 ? "-" : "+") + Math.abs(n - 1);
  }
}
