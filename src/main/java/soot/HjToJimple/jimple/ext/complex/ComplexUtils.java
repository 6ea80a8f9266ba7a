package soot.HjToJimple.jimple.ext.complex;

import soot.ArrayType;
import soot.ComplexDoubleType;
import soot.ComplexFloatType;
import soot.DoubleType;
import soot.FloatType;
import soot.HjToJimple.jimple.HjArrayViewConstructor;
import soot.HjToJimple.jimple.utils.ArrayViewUtils;
import soot.Type;
import soot.Value;
import soot.jimple.ComplexDoubleConstant;
import soot.jimple.ComplexFloatConstant;

public class ComplexUtils {

  /**
   * Checks if the Type been passed is of type complex.
   */
  public static boolean isComplex(Type type) {
    // Covers both widths, complex float and complex double.
    return isComplexFloatType(type) || isComplexDoubleType(type);
  }
  
  /**
   * Checks if the type is complex double.
   */
  public static boolean isComplexDoubleType(Type type) {
    return type instanceof ComplexDoubleType;
  }
  
  /**
   * Checks if the type is complex float.
   */
  public static boolean isComplexFloatType(Type type) {
    return type instanceof ComplexFloatType;
  }
  
  /**
   * Checks if value is a constant of type complex.
   */
  public static boolean isComplexConstant(Value v) {
    return isComplexFloatConstant(v) || isComplexDoubleConstant(v);
  }

  /**
   * Checks if value is a constant of type ComplexFloat.
   */
  public static boolean isComplexFloatConstant(Value v) {
    return v instanceof ComplexFloatConstant;
  }

  /**
   * Checks if value is a constant of type ComplexDouble.
   */
  public static boolean isComplexDoubleConstant(Value v) {
    return v instanceof ComplexDoubleConstant;
  }

  /**
   * Checks if the Value been passed is of type complex.
   */
  public static boolean isComplex(Value value) {
    // Goes by the value's type, so any complex-typed local counts, not only a complex constant.
    Type type = value.getType();
    return isComplex(type);
  }

  public static boolean isComplex(ArrayType arrayType) {
    // Only the element base type is checked, so a complex array of any dimension counts.
    return isComplex(arrayType.baseType);
  }

  public static boolean isComplexArrayView(HjArrayViewConstructor arrayType) {
    return isComplexArrayView(arrayType.getType());
  }

  public static boolean isComplexArrayView(Type type) {
    // The type must be a RefType; a primitive type fails the cast inside ArrayViewUtils.
    return ArrayViewUtils.isComplexArrayView(type);
  }

  /**
   * Maps complex float to float and complex double to double; any other type throws, so callers
   * should test isComplex first.
   */
  public static Type getComplexBaseType(Type complexType) {
    //get base class (float|double)
    if (isComplexFloatType(complexType)) {
      return FloatType.v();
    }
    if (isComplexDoubleType(complexType)) {
      return DoubleType.v();
    }
    throw new RuntimeException("Trying to get complex base type from non complex type: " + complexType);
  }

  public static Type getComplexBaseType(Value value) {
    return getComplexBaseType(value.getType());
  }

  public static Type getComplexBaseType(ArrayType complexType) {
    return getComplexBaseType(complexType.baseType);
  }

}
