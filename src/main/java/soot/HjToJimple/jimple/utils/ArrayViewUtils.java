/*
 * Maps between element types and the hj.array.view classes that wrap them, in both directions.
 * Element-to-view lookups test the Soot type with instanceof. They return either a RefType built
 * by name or the SootClass taken from the Scene. View-to-element lookups cast to RefType, take its
 * SootClass and walk a chain of is*ArrayView tests, each calling Util.isInstance against one view
 * class looked up by name. Each mapping throws a RuntimeException when nothing matches, and
 * HjMethodFactory uses the runtime base type to type array view get results and set arguments.
 */
package soot.HjToJimple.jimple.utils;

import java.util.List;

import soot.BooleanType;
import soot.ByteType;
import soot.CharType;
import soot.ComplexDoubleType;
import soot.ComplexFloatType;
import soot.DoubleType;
import soot.FloatType;
import soot.HjToJimple.Util;
import soot.IntType;
import soot.LongType;
import soot.RefType;
import soot.Scene;
import soot.ShortType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;

/**
 * Contains static utility methods for the HjArrayView
 */
public class ArrayViewUtils {
  /**
   * Returns the base type of an array view Type
   * @param arrayType
   *  The Hj*ArrayView to return the base type of
   * @return
   *  Jimple type related to the RefType arrayType; complex views give their float or double base.
   */
  public static Type getHjArrayViewRuntimeBaseType(Type arrayType) {
    // The cast throws ClassCastException for any argument that is not a RefType, such as IntType,
    // before the chain runs.
    SootClass sootClass = ((RefType) arrayType).getSootClass();
    // The first is*ArrayView test that passes decides the result, so the order of this chain
    // settles the answer for any class that more than one test accepts.
    if (isShortArrayView(sootClass) ) {
      return ShortType.v();
    } else if (isIntArrayView(sootClass) ) {
      return IntType.v();
    } else if (isLongArrayView(sootClass) ) {
      return LongType.v();
    } else if (isDoubleArrayView(sootClass) ) {
      return DoubleType.v();
    } else if (isFloatArrayView(sootClass) ) {
      return FloatType.v();
    } else if (isComplexDoubleArrayView(sootClass) ) {
      // Complex views report their component type here: ComplexDoubleArrayView gives DoubleType
      // and ComplexFloatArrayView gives FloatType. HjMethodFactory uses this type for get's return
      // type and set's value parameter.
      return DoubleType.v();
    } else if (isComplexFloatArrayView(sootClass) ) {
      return FloatType.v();
    } else if (isBooleanArrayView(sootClass) ) {
      return BooleanType.v();
    } else if (isCharArrayView(sootClass) ) {
      return CharType.v();
    } else if (isByteArrayView(sootClass) ) {
      return ByteType.v();
    } else if (isObjectArrayView(sootClass) ) {
      // Object views yield java.lang.Object whatever class the stored elements have.
      return RefType.v("java.lang.Object");
    } else {
      throw new RuntimeException("Unsupported HjArray type: " + arrayType + " -->" + arrayType.getClass().getName());
    }
  }

  /**
   * Returns the element type of an array view Type, keeping complex types as they are.
   * @param arrayType
   *  The Hj*ArrayView to return the element type of
   */
  public static Type getHjArrayViewPrimitiveType(Type arrayType) {
    // Uses the same chain and order as getHjArrayViewRuntimeBaseType; the two results differ only
    // for the complex views.
    SootClass sootClass = ((RefType) arrayType).getSootClass();

    if (isShortArrayView(sootClass) ) {
      return ShortType.v();
    } else if (isIntArrayView(sootClass) ) {
      return IntType.v();
    } else if (isLongArrayView(sootClass) ) {
      return LongType.v();
    } else if (isDoubleArrayView(sootClass) ) {
      return DoubleType.v();
    } else if (isFloatArrayView(sootClass) ) {
      return FloatType.v();
    } else if (isComplexDoubleArrayView(sootClass) ) {
      // Unlike the runtime base type, ComplexDoubleArrayView maps to ComplexDoubleType here, and
      // ComplexFloatArrayView maps to ComplexFloatType below.
      return ComplexDoubleType.v();
    } else if (isComplexFloatArrayView(sootClass) ) {
      return ComplexFloatType.v();
    } else if (isBooleanArrayView(sootClass) ) {
      return BooleanType.v();
    } else if (isCharArrayView(sootClass) ) {
      return CharType.v();
    } else if (isByteArrayView(sootClass) ) {
      return ByteType.v();
    } else if (isObjectArrayView(sootClass) ) {
      return RefType.v("java.lang.Object");
    } else {
      throw new RuntimeException("Unsupported HjArray type: " + arrayType + " -->" + arrayType.getClass().getName());
    }
  }

  /**
   * Returns a Type object that represents an abstract ArrayView Type.
   * @param baseType
   *  the primitive type base class of the ArrayView Type.
   */
  public static Type getHjArrayViewType(Type baseType) {
    // Builds the view type by name through RefType.v, without looking the class up in the Scene;
    // the first instanceof that matches wins, e.g. IntType gives hj.array.view.IntArrayView.
    if (baseType instanceof CharType) {
      return RefType.v("hj.array.view.CharArrayView");
    }
    if (baseType instanceof IntType) {
      return RefType.v("hj.array.view.IntArrayView");
    }
    if (baseType instanceof DoubleType) {
      return RefType.v("hj.array.view.DoubleArrayView");
    }
    if (baseType instanceof FloatType) {
      return RefType.v("hj.array.view.FloatArrayView");
    }
    if (baseType instanceof BooleanType) {
      return RefType.v("hj.array.view.BooleanArrayView");
    }
    if (baseType instanceof LongType) {
      return RefType.v("hj.array.view.LongArrayView");
    }
    if (baseType instanceof ShortType) {
      return RefType.v("hj.array.view.ShortArrayView");
    }
    if (baseType instanceof ByteType) {
      return RefType.v("hj.array.view.ByteArrayView");
    }
    // The complex branches come after the DoubleType and FloatType branches, so they are reached
    // only when those instanceof tests fail.
    if (baseType instanceof ComplexDoubleType) {
      return RefType.v("hj.array.view.ComplexDoubleArrayView");
    }
    if (baseType instanceof ComplexFloatType) {
      return RefType.v("hj.array.view.ComplexFloatArrayView");
    }
    // Any reference type, e.g. java.lang.String, maps to ObjectArrayView; this check is last, so
    // it only sees types that no earlier branch took.
    if (baseType instanceof RefType) {
      return RefType.v("hj.array.view.ObjectArrayView");
    }
    // Reached for element types that have no view, such as VoidType.
    throw new RuntimeException("Unsupported base type: " + baseType + " -->" + baseType.getClass().getName());
  }

  /**
   * Gives the same element-to-view mapping as getHjArrayViewType, but returns the SootClass
   * through the get*ArrayViewClass helpers, which go through the Scene instead of building a type
   * by name.
   */
  public static SootClass getHjArrayViewRuntimeClass(Type baseType) {
    if (baseType instanceof IntType) {
      return getIntArrayViewClass();
    }
    if (baseType instanceof DoubleType) {
      return getDoubleArrayViewClass();
    }
    if (baseType instanceof FloatType) {
      return getFloatArrayViewClass();
    }
    if (baseType instanceof BooleanType) {
      return getBooleanArrayViewClass();
    }
    if (baseType instanceof LongType) {
      return getLongArrayViewClass();
    }
    if (baseType instanceof ShortType) {
      return getShortArrayViewClass();
    }
    if (baseType instanceof ByteType) {
      return getByteArrayViewClass();
    }
    if (baseType instanceof CharType) {
      return getCharArrayViewClass();
    }
    if (baseType instanceof ComplexDoubleType) {
      return getComplexDoubleArrayViewClass();
    }
    if (baseType instanceof ComplexFloatType) {
      return getComplexFloatArrayViewClass();
    }
    if (baseType instanceof RefType) {
      return getObjectArrayViewClass();
    }
    throw new RuntimeException("Unsupported base type: " + baseType + " -->" + baseType.getClass().getName());
  }

  /**
   * Each get*ArrayViewClass helper looks the class up in the Scene on every call; this class
   * caches nothing.
   */
  public static SootClass getShortArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.ShortArrayView");
  }

  /**
   * Each is*ArrayView predicate calls Util.isInstance with the candidate class first and the fixed
   * view class second.
   */
  public static boolean isShortArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getShortArrayViewClass());
  }

  public static SootClass getIntArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.IntArrayView");
  }

  public static boolean isIntArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getIntArrayViewClass());
  }

  public static SootClass getLongArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.LongArrayView");
  }

  public static boolean isLongArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getLongArrayViewClass());
  }

  public static SootClass getDoubleArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.DoubleArrayView");
  }

  public static boolean isDoubleArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getDoubleArrayViewClass());
  }

  public static SootClass getFloatArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.FloatArrayView");
  }

  public static boolean isFloatArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getFloatArrayViewClass());
  }

  public static SootClass getBooleanArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.BooleanArrayView");
  }

  public static boolean isBooleanArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getBooleanArrayViewClass());
  }


  public static SootClass getCharArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.CharArrayView");
  }

  public static boolean isCharArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getCharArrayViewClass());
  }

  public static SootClass getByteArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.ByteArrayView");
  }

  public static boolean isByteArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getByteArrayViewClass());
  }

  public static SootClass getComplexDoubleArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.ComplexDoubleArrayView");
  }

  /**
   * True when either complex predicate accepts the class; the float check runs only when the
   * double check fails.
   */
  public static boolean isComplexArrayView(SootClass arrayViewClass) {
    return isComplexDoubleArrayView(arrayViewClass) || isComplexFloatArrayView(arrayViewClass);
  }

  public static boolean isComplexDoubleArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getComplexDoubleArrayViewClass());
  }

  public static SootClass getComplexFloatArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.ComplexFloatArrayView");
  }

  public static boolean isComplexFloatArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getComplexFloatArrayViewClass());
  }

  public static boolean isObjectArrayView(SootClass arrayViewClass) {
    return Util.isInstance(arrayViewClass, getObjectArrayViewClass());
  }

  public static SootClass getObjectArrayViewClass() {
    return Scene.v().getSootClass("hj.array.view.ObjectArrayView");
  }

  /**
   * Picks the factory method newXArrayView on factoryClass that matches the view class of retType,
   * with typeList as its parameter types; e.g. an IntArrayView retType resolves
   * newIntArrayView(typeList) returning IntArrayView.
   */
  public static SootMethod getArrayMethod(SootClass factoryClass, List typeList, Type retType) {
    // retType must be a RefType; retClass.getType() gives that class's own type, which becomes the
    // return type of the method looked up.
    SootClass retClass = ((RefType) retType).getSootClass();
    Type runtimeArrayViewType = retClass.getType();
    // As in the other chains, the first predicate that accepts retClass decides which factory
    // method name is used.
    if (isShortArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newShortArrayView", typeList, runtimeArrayViewType);
    }
    if (isIntArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newIntArrayView", typeList, runtimeArrayViewType);
    }
    if (isLongArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newLongArrayView", typeList, runtimeArrayViewType);
    }
    if (isDoubleArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newDoubleArrayView", typeList, runtimeArrayViewType);
    }
    if (isFloatArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newFloatArrayView", typeList, runtimeArrayViewType);
    }
    if (isBooleanArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newBooleanArrayView", typeList, runtimeArrayViewType);
    }
    if (isCharArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newCharArrayView", typeList, runtimeArrayViewType);
    }
    if (isByteArrayView(retClass)) {
      return Util.getMethodFromCH(factoryClass, "newByteArrayView", typeList, runtimeArrayViewType);
    }
    // Only the eight primitive-element views are handled; complex views, object views and any
    // other class reach this exception.
    throw new RuntimeException("No supported return array type " + retType);
  }

  /**
   * This is the type-level form that ComplexUtils.isComplexArrayView delegates to; it casts to
   * RefType, so a primitive Type throws ClassCastException.
   */
  public static boolean isComplexArrayView(Type type) {
    SootClass sootClass = ((RefType) type).getSootClass();
    return isComplexArrayView(sootClass);
  }
}
