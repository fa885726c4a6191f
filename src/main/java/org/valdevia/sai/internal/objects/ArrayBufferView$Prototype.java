/*
 * Builds the prototype object that script code sees for array buffer views. It exposes twenty
 * builtin methods as accessor properties, each backed by a mutable field. The static initializer
 * resolves a getter and a setter method handle for each property and registers them in one shared
 * PropertyMap, so every instance starts with the same property layout. Each constructor call then
 * creates fresh builtin function objects whose implementations are static methods of
 * ArrayBufferView, looked up by name and exact MethodType. All sixty method handles are resolved
 * lazily through the nested Linkage cache, which keeps either the handle or the LinkageError from
 * a failed lookup, so later requests for that cell get the same result.
 */
package org.valdevia.sai.internal.objects;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.valdevia.sai.internal.runtime.AccessorProperty;
import org.valdevia.sai.internal.runtime.PropertyMap;
import org.valdevia.sai.internal.runtime.PrototypeObject;
import org.valdevia.sai.internal.runtime.ScriptFunction;
import org.valdevia.sai.internal.runtime.ScriptObject;

/**
 * Holds one slot per exposed builtin, and reads and writes of a property go through its G$ and S$
 * pair. The slots are typed Object because the S$ setters accept any value, so after an assignment
 * a slot may hold something other than a function.
 */
final class ArrayBufferView$Prototype extends PrototypeObject {

  /**
   * Field initializers run after super(propertyMap) returns and before the constructor body, so
   * join is created before any other builtin, and unlike most of them it gets no setArity call.
   * The first construction triggers the lookup for cell 40; if that lookup failed, this line
   * throws, and every later construction throws the same cached error.
   */
  private Object join = ScriptFunction.createBuiltin("join", joinFunctionHandle());

  /**
   * Stays null between the super call and the constructor body's assignment, like every slot
   * declared after join.
   */
  private Object forEach;

  private Object every;

  private Object some;

  private Object reduce;

  private Object reduceRight;

  private Object map;

  private Object filter;

  private Object indexOf;

  private Object lastIndexOf;

  private Object reverse;

  private Object slice;

  private Object sort;

  private Object copyWithin;

  private Object fill;

  private Object find;

  private Object findIndex;

  private Object keys;

  private Object values;

  private Object entries;

  /**
   * Built once during class initialization and handed to every instance's super constructor, so
   * all prototypes of this class share the same starting property layout.
   */
  private static final PropertyMap propertyMap;

  static {
    // Capacity 20 matches the twenty properties added below, so the list never grows.
    Collection<AccessorProperty> properties = new ArrayList<>(20);
    // Each property gets an even cell for its getter and the next odd cell for its setter, so join
    // uses cells 0 and 1 and entries uses 38 and 39; all twenty share the flag value 2. A failed
    // lookup here rethrows its LinkageError, which as an Error escapes the static initializer
    // unchanged and leaves the class unusable.
    properties.add(AccessorProperty.create("join", 2, joinGetterHandle(), joinSetterHandle()));
    properties.add(AccessorProperty.create("forEach", 2, forEachGetterHandle(), forEachSetterHandle()));
    properties.add(AccessorProperty.create("every", 2, everyGetterHandle(), everySetterHandle()));
    properties.add(AccessorProperty.create("some", 2, someGetterHandle(), someSetterHandle()));
    properties.add(AccessorProperty.create("reduce", 2, reduceGetterHandle(), reduceSetterHandle()));
    properties.add(AccessorProperty.create("reduceRight", 2, reduceRightGetterHandle(), reduceRightSetterHandle()));
    properties.add(AccessorProperty.create("map", 2, mapGetterHandle(), mapSetterHandle()));
    properties.add(AccessorProperty.create("filter", 2, filterGetterHandle(), filterSetterHandle()));
    properties.add(AccessorProperty.create("indexOf", 2, indexOfGetterHandle(), indexOfSetterHandle()));
    properties.add(AccessorProperty.create("lastIndexOf", 2, lastIndexOfGetterHandle(), lastIndexOfSetterHandle()));
    properties.add(AccessorProperty.create("reverse", 2, reverseGetterHandle(), reverseSetterHandle()));
    properties.add(AccessorProperty.create("slice", 2, sliceGetterHandle(), sliceSetterHandle()));
    properties.add(AccessorProperty.create("sort", 2, sortGetterHandle(), sortSetterHandle()));
    properties.add(AccessorProperty.create("copyWithin", 2, copyWithinGetterHandle(), copyWithinSetterHandle()));
    properties.add(AccessorProperty.create("fill", 2, fillGetterHandle(), fillSetterHandle()));
    properties.add(AccessorProperty.create("find", 2, findGetterHandle(), findSetterHandle()));
    properties.add(AccessorProperty.create("findIndex", 2, findIndexGetterHandle(), findIndexSetterHandle()));
    properties.add(AccessorProperty.create("keys", 2, keysGetterHandle(), keysSetterHandle()));
    properties.add(AccessorProperty.create("values", 2, valuesGetterHandle(), valuesSetterHandle()));
    properties.add(AccessorProperty.create("entries", 2, entriesGetterHandle(), entriesSetterHandle()));
    // Reached only after all forty accessor handles resolved; any lookup failure above aborts
    // class initialization before this assignment.
    propertyMap = PropertyMap.newMap(properties);
  }

  /**
   * Read through the handle in cell 0, which is found by the exact name G$join and type ()Object;
   * renaming this method or changing its signature makes that lookup fail during class
   * initialization.
   */
  public Object G$join() {
    return join;
  }

  /**
   * Stores any value with no check, replacing the builtin for this instance only; the next G$join
   * returns exactly what was stored, including null.
   */
  public void S$join(Object join) {
    this.join = join;
  }

  public Object G$forEach() {
    return forEach;
  }

  public void S$forEach(Object forEach) {
    this.forEach = forEach;
  }

  public Object G$every() {
    return every;
  }

  public void S$every(Object every) {
    this.every = every;
  }

  public Object G$some() {
    return some;
  }

  public void S$some(Object some) {
    this.some = some;
  }

  public Object G$reduce() {
    return reduce;
  }

  public void S$reduce(Object reduce) {
    this.reduce = reduce;
  }

  public Object G$reduceRight() {
    return reduceRight;
  }

  public void S$reduceRight(Object reduceRight) {
    this.reduceRight = reduceRight;
  }

  public Object G$map() {
    return map;
  }

  public void S$map(Object map) {
    this.map = map;
  }

  public Object G$filter() {
    return filter;
  }

  public void S$filter(Object filter) {
    this.filter = filter;
  }

  public Object G$indexOf() {
    return indexOf;
  }

  public void S$indexOf(Object indexOf) {
    this.indexOf = indexOf;
  }

  public Object G$lastIndexOf() {
    return lastIndexOf;
  }

  public void S$lastIndexOf(Object lastIndexOf) {
    this.lastIndexOf = lastIndexOf;
  }

  public Object G$reverse() {
    return reverse;
  }

  public void S$reverse(Object reverse) {
    this.reverse = reverse;
  }

  public Object G$slice() {
    return slice;
  }

  public void S$slice(Object slice) {
    this.slice = slice;
  }

  public Object G$sort() {
    return sort;
  }

  public void S$sort(Object sort) {
    this.sort = sort;
  }

  public Object G$copyWithin() {
    return copyWithin;
  }

  public void S$copyWithin(Object copyWithin) {
    this.copyWithin = copyWithin;
  }

  public Object G$fill() {
    return fill;
  }

  public void S$fill(Object fill) {
    this.fill = fill;
  }

  public Object G$find() {
    return find;
  }

  public void S$find(Object find) {
    this.find = find;
  }

  public Object G$findIndex() {
    return findIndex;
  }

  public void S$findIndex(Object findIndex) {
    this.findIndex = findIndex;
  }

  public Object G$keys() {
    return keys;
  }

  public void S$keys(Object keys) {
    this.keys = keys;
  }

  public Object G$values() {
    return values;
  }

  public void S$values(Object values) {
    this.values = values;
  }

  /**
   * Resolved into cell 38; the same naming and signature rules that bind G$join to its lookup hold
   * for every G$ and S$ pair in this class.
   */
  public Object G$entries() {
    return entries;
  }

  public void S$entries(Object entries) {
    this.entries = entries;
  }

  /**
   * Package-private, so only code in this package can create instances. The order is
   * super(propertyMap), then the join initializer, then this body, which creates the other
   * nineteen builtins in declaration order; each one triggers its function handle lookup in cells
   * 41 to 59 on the first construction only.
   */
  ArrayBufferView$Prototype() {
    super(propertyMap);
    ScriptFunction forEachFunction =
        ScriptFunction.createBuiltin("forEach", forEachFunctionHandle());
    // setArity(1) is applied to forEach, every, some, reduce, reduceRight, map, filter, indexOf,
    // lastIndexOf, fill, find and findIndex. It is called on the typed ScriptFunction local before
    // the function is stored in the Object slot.
    forEachFunction.setArity(1);
    this.forEach = forEachFunction;
    ScriptFunction everyFunction =
        ScriptFunction.createBuiltin("every", everyFunctionHandle());
    everyFunction.setArity(1);
    this.every = everyFunction;
    ScriptFunction someFunction =
        ScriptFunction.createBuiltin("some", someFunctionHandle());
    someFunction.setArity(1);
    this.some = someFunction;
    ScriptFunction reduceFunction =
        ScriptFunction.createBuiltin("reduce", reduceFunctionHandle());
    reduceFunction.setArity(1);
    this.reduce = reduceFunction;
    ScriptFunction reduceRightFunction =
        ScriptFunction.createBuiltin("reduceRight", reduceRightFunctionHandle());
    reduceRightFunction.setArity(1);
    this.reduceRight = reduceRightFunction;
    ScriptFunction mapFunction =
        ScriptFunction.createBuiltin("map", mapFunctionHandle());
    mapFunction.setArity(1);
    this.map = mapFunction;
    ScriptFunction filterFunction =
        ScriptFunction.createBuiltin("filter", filterFunctionHandle());
    filterFunction.setArity(1);
    this.filter = filterFunction;
    ScriptFunction indexOfFunction =
        ScriptFunction.createBuiltin("indexOf", indexOfFunctionHandle());
    indexOfFunction.setArity(1);
    this.indexOf = indexOfFunction;
    ScriptFunction lastIndexOfFunction =
        ScriptFunction.createBuiltin("lastIndexOf", lastIndexOfFunctionHandle());
    lastIndexOfFunction.setArity(1);
    this.lastIndexOf = lastIndexOfFunction;
    // reverse is stored straight from createBuiltin with no setArity call, as are join, sort,
    // keys, values and entries.
    this.reverse = ScriptFunction.createBuiltin("reverse", reverseFunctionHandle());
    ScriptFunction sliceFunction =
        ScriptFunction.createBuiltin("slice", sliceFunctionHandle());
    // slice and copyWithin are the only builtins here given arity 2.
    sliceFunction.setArity(2);
    this.slice = sliceFunction;
    this.sort = ScriptFunction.createBuiltin("sort", sortFunctionHandle());
    ScriptFunction copyWithinFunction =
        ScriptFunction.createBuiltin("copyWithin", copyWithinFunctionHandle());
    copyWithinFunction.setArity(2);
    this.copyWithin = copyWithinFunction;
    ScriptFunction fillFunction =
        ScriptFunction.createBuiltin("fill", fillFunctionHandle());
    fillFunction.setArity(1);
    this.fill = fillFunction;
    ScriptFunction findFunction =
        ScriptFunction.createBuiltin("find", findFunctionHandle());
    findFunction.setArity(1);
    this.find = findFunction;
    ScriptFunction findIndexFunction =
        ScriptFunction.createBuiltin("findIndex", findIndexFunctionHandle());
    findIndexFunction.setArity(1);
    this.findIndex = findIndexFunction;
    // Assigned last, so their lookups in cells 57 to 59 run only after every earlier builtin of
    // the first construction has resolved.
    this.keys = ScriptFunction.createBuiltin("keys", keysFunctionHandle());
    this.values = ScriptFunction.createBuiltin("values", valuesFunctionHandle());
    this.entries = ScriptFunction.createBuiltin("entries", entriesFunctionHandle());
  }

  /**
   * The same class name for every instance, whichever slots have been overwritten.
   */
  @Override
  public String getClassName() {
    return "ArrayBufferView";
  }

  /**
   * Every handle method below follows this pattern with its own fixed cell index: read the cell,
   * and only if it is empty do the lookup and publish the result through Linkage.keep. Because
   * keep returns whatever the cell holds after its compare-and-set, two threads racing on an empty
   * cell both return the one Linkage that won.
   */
  private static MethodHandle joinGetterHandle() {
    Linkage linked = Linkage.cells.get(0);
    // Once a cell is filled, no reflective lookup runs for it again, whether it holds a handle or
    // an error.
    if (linked == null) {
      try {
        // findVirtual prepends the receiver, so the handle's type is
        // (ArrayBufferView$Prototype)Object even though getterType lists no parameters.
        linked = Linkage.keep(0, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$join", getterType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures, such as a missing G$join, are converted to a matching LinkageError
        // before caching, so get() can throw them unchecked.
        linked = Linkage.keep(0, null, Linkage.failure(error));
      } catch (LinkageError error) {
        // A LinkageError thrown by the lookup itself is cached unchanged.
        linked = Linkage.keep(0, null, error);
      }
    }
    // get() either returns the cached handle or throws the cached error. The cast holds because
    // keep stores either a MethodHandle, or null next to an error.
    return (MethodHandle) linked.get();
  }

  /**
   * Shared type for all twenty G$ lookups: no arguments and an Object result.
   */
  private static MethodType getterType() {
    return MethodType.methodType(Object.class);
  }

  /**
   * Cell 1; after findVirtual adds the receiver, the handle has type
   * (ArrayBufferView$Prototype,Object)void.
   */
  private static MethodHandle joinSetterHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$join", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Shared type for all twenty S$ lookups, matching each setter's single Object parameter and void
   * return.
   */
  private static MethodType setterType() {
    return MethodType.methodType(void.class, Object.class);
  }

  /**
   * Cells 2 and 3 hold forEach's getter and setter. The getter index is twice the property's
   * position in the static block, counting from zero, and the setter index is one more: forEach is
   * at position 1, giving 2 and 3.
   */
  private static MethodHandle forEachGetterHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$forEach", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle forEachSetterHandle() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$forEach", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * every is at position 2 in the static block, so its getter is cell 4 and its setter cell 5.
   */
  private static MethodHandle everyGetterHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$every", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle everySetterHandle() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$every", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(5, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle someGetterHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$some", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle someSetterHandle() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$some", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(7, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * reduce is at position 4, giving cells 8 and 9.
   */
  private static MethodHandle reduceGetterHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$reduce", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle reduceSetterHandle() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$reduce", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(9, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * reduceRight is at position 5, giving cells 10 and 11.
   */
  private static MethodHandle reduceRightGetterHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$reduceRight", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle reduceRightSetterHandle() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$reduceRight", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(11, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle mapGetterHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$map", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle mapSetterHandle() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$map", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(13, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle filterGetterHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$filter", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(14, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle filterSetterHandle() {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$filter", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(15, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * indexOf is at position 8, giving cells 16 and 17.
   */
  private static MethodHandle indexOfGetterHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$indexOf", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(16, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle indexOfSetterHandle() {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$indexOf", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(17, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle lastIndexOfGetterHandle() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$lastIndexOf", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(18, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle lastIndexOfSetterHandle() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$lastIndexOf", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(19, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * reverse is at position 10, giving cells 20 and 21.
   */
  private static MethodHandle reverseGetterHandle() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$reverse", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(20, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle reverseSetterHandle() {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$reverse", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(21, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle sliceGetterHandle() {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$slice", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(22, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle sliceSetterHandle() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$slice", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(23, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * sort is at position 12, giving cells 24 and 25.
   */
  private static MethodHandle sortGetterHandle() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$sort", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(24, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle sortSetterHandle() {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$sort", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(25, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle copyWithinGetterHandle() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$copyWithin", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(26, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle copyWithinSetterHandle() {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$copyWithin", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(27, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle fillGetterHandle() {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$fill", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(28, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle fillSetterHandle() {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$fill", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(29, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * find is at position 15, giving cells 30 and 31.
   */
  private static MethodHandle findGetterHandle() {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$find", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(30, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle findSetterHandle() {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$find", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(31, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle findIndexGetterHandle() {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$findIndex", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(32, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle findIndexSetterHandle() {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$findIndex", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(33, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle keysGetterHandle() {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$keys", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(34, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle keysSetterHandle() {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$keys", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(35, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle valuesGetterHandle() {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$values", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(36, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle valuesSetterHandle() {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$values", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(37, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * entries is at position 19, giving cells 38 and 39, the last pair in the accessor range.
   */
  private static MethodHandle entriesGetterHandle() {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "G$entries", getterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(38, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle entriesSetterHandle() {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, MethodHandles.lookup().findVirtual(ArrayBufferView$Prototype.class, "S$entries", setterType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(39, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * First of the twenty function handles in cells 40 to 59, numbered in field order: join at 40,
   * forEach at 41, through entries at 59. Unlike the accessor handles, these use findStatic on
   * ArrayBufferView, so the target must be a static method there named join with exactly the type
   * from joinType. The lookup happens on first construction, not at class initialization.
   */
  private static MethodHandle joinFunctionHandle() {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, MethodHandles.lookup().findStatic(ArrayBufferView.class, "join", joinType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(40, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Two Object parameters and a String result. findStatic matches the return type as well as the
   * parameters, so a target declared to return Object would not be found.
   */
  private static MethodType joinType() {
    return MethodType.methodType(String.class, Object.class, Object.class);
  }

  /**
   * Cell 41. forEach shares callbackType with map, filter, slice and find, so all five targets
   * must take three Objects and return Object.
   */
  private static MethodHandle forEachFunctionHandle() {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, MethodHandles.lookup().findStatic(ArrayBufferView.class, "forEach", callbackType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(41, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType callbackType() {
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class);
  }

  private static MethodHandle everyFunctionHandle() {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, MethodHandles.lookup().findStatic(ArrayBufferView.class, "every", predicateType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(42, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Used by every and some. The handles return a primitive boolean, not a boxed Boolean, because
   * findStatic matches the declared return type exactly.
   */
  private static MethodType predicateType() {
    return MethodType.methodType(boolean.class, Object.class, Object.class, Object.class);
  }

  private static MethodHandle someFunctionHandle() {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43, MethodHandles.lookup().findStatic(ArrayBufferView.class, "some", predicateType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(43, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(43, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * reduce in cell 44 and reduceRight in cell 45 both resolve against varargsReduceType, so their
   * targets take one Object followed by an Object[].
   */
  private static MethodHandle reduceFunctionHandle() {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44, MethodHandles.lookup().findStatic(ArrayBufferView.class, "reduce", varargsReduceType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(44, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(44, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType varargsReduceType() {
    return MethodType.methodType(Object.class, Object.class, Object[].class);
  }

  private static MethodHandle reduceRightFunctionHandle() {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45, MethodHandles.lookup().findStatic(ArrayBufferView.class, "reduceRight", varargsReduceType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(45, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(45, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle mapFunctionHandle() {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46, MethodHandles.lookup().findStatic(ArrayBufferView.class, "map", callbackType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(46, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(46, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle filterFunctionHandle() {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47, MethodHandles.lookup().findStatic(ArrayBufferView.class, "filter", callbackType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(47, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(47, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * indexOf in cell 48 and findIndex in cell 56 both use indexType, which returns a primitive
   * double rather than an int.
   */
  private static MethodHandle indexOfFunctionHandle() {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48, MethodHandles.lookup().findStatic(ArrayBufferView.class, "indexOf", indexType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(48, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(48, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType indexType() {
    return MethodType.methodType(double.class, Object.class, Object.class, Object.class);
  }

  /**
   * Unlike indexOf, the lastIndexOf target takes a trailing Object[] instead of two fixed Object
   * parameters; it still returns double.
   */
  private static MethodHandle lastIndexOfFunctionHandle() {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49, MethodHandles.lookup().findStatic(ArrayBufferView.class, "lastIndexOf", varargsIndexType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(49, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(49, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType varargsIndexType() {
    return MethodType.methodType(double.class, Object.class, Object[].class);
  }

  /**
   * reverse, keys, values and entries all use unaryType: one Object parameter and an Object
   * result.
   */
  private static MethodHandle reverseFunctionHandle() {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50, MethodHandles.lookup().findStatic(ArrayBufferView.class, "reverse", unaryType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(50, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(50, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType unaryType() {
    return MethodType.methodType(Object.class, Object.class);
  }

  /**
   * slice uses the three-Object callbackType even though the constructor gives it arity 2; arity
   * and handle type are set independently.
   */
  private static MethodHandle sliceFunctionHandle() {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      try {
        linked = Linkage.keep(51, MethodHandles.lookup().findStatic(ArrayBufferView.class, "slice", callbackType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(51, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(51, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * sort is the only target here whose declared return type is ScriptObject, and sortType must
   * match it exactly.
   */
  private static MethodHandle sortFunctionHandle() {
    Linkage linked = Linkage.cells.get(52);
    if (linked == null) {
      try {
        linked = Linkage.keep(52, MethodHandles.lookup().findStatic(ArrayBufferView.class, "sort", sortType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(52, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(52, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType sortType() {
    return MethodType.methodType(ScriptObject.class, Object.class, Object.class);
  }

  /**
   * copyWithin in cell 53 and fill in cell 54 both take four Object parameters through quadType.
   */
  private static MethodHandle copyWithinFunctionHandle() {
    Linkage linked = Linkage.cells.get(53);
    if (linked == null) {
      try {
        linked = Linkage.keep(53, MethodHandles.lookup().findStatic(ArrayBufferView.class, "copyWithin", quadType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(53, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(53, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType quadType() {
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
  }

  private static MethodHandle fillFunctionHandle() {
    Linkage linked = Linkage.cells.get(54);
    if (linked == null) {
      try {
        linked = Linkage.keep(54, MethodHandles.lookup().findStatic(ArrayBufferView.class, "fill", quadType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(54, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(54, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * find in cell 55 returns Object through callbackType, while findIndex in the next cell returns
   * double.
   */
  private static MethodHandle findFunctionHandle() {
    Linkage linked = Linkage.cells.get(55);
    if (linked == null) {
      try {
        linked = Linkage.keep(55, MethodHandles.lookup().findStatic(ArrayBufferView.class, "find", callbackType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(55, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(55, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle findIndexFunctionHandle() {
    Linkage linked = Linkage.cells.get(56);
    if (linked == null) {
      try {
        linked = Linkage.keep(56, MethodHandles.lookup().findStatic(ArrayBufferView.class, "findIndex", indexType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(56, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(56, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle keysFunctionHandle() {
    Linkage linked = Linkage.cells.get(57);
    if (linked == null) {
      try {
        linked = Linkage.keep(57, MethodHandles.lookup().findStatic(ArrayBufferView.class, "keys", unaryType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(57, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(57, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle valuesFunctionHandle() {
    Linkage linked = Linkage.cells.get(58);
    if (linked == null) {
      try {
        linked = Linkage.keep(58, MethodHandles.lookup().findStatic(ArrayBufferView.class, "values", unaryType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(58, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(58, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 59 is the last index the sixty-element array allows, so a new builtin needs both a larger
   * array and a new unused index.
   */
  private static MethodHandle entriesFunctionHandle() {
    Linkage linked = Linkage.cells.get(59);
    if (linked == null) {
      try {
        linked = Linkage.keep(59, MethodHandles.lookup().findStatic(ArrayBufferView.class, "entries", unaryType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(59, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(59, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Caches each resolved handle, or the linkage error it failed with, in its own cell.
  private static final class Linkage {
    /**
     * Sixty slots: 0 to 39 for accessor handles and 40 to 59 for builtin function handles. Each
     * slot starts null and is written at most once, by keep's compare-and-set.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(60);

    /**
     * The resolved MethodHandle, or null when error is set.
     */
    final Object value;

    /**
     * Non-null only for a failed lookup; get() checks it before returning value.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes a result only if the cell is still empty, then returns what the cell holds. For
     * example, threads A and B both find cell 7 empty and resolve S$some; A's compareAndSet
     * succeeds and B's fails, so both return A's Linkage and callers never see two different
     * results for one cell.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the same cached error instance on every call, so its stack trace points at where
     * the error was first created, not at the current caller.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Maps a checked reflective exception onto the LinkageError family. For example, a
     * NoSuchMethodException with message m becomes a NoSuchMethodError with message m whose cause
     * is that exception; an IllegalAccessException becomes an IllegalAccessError. Other types,
     * such as ClassNotFoundException, stay an IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      // If the lookup wrapped a LinkageError, that original error is cached directly and no new
      // one is built.
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      // Default for exception types the checks below don't match. The three tested types are
      // sibling classes, so at most one check replaces this default.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is set once on the fresh error: the exception's own cause when it has one,
      // otherwise the exception itself. initCause succeeds here because each of these errors was
      // built with a message only.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
  }
}
