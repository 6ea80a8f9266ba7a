package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import polyglot.ext.hj.types.HjParsedClassType;
import polyglot.ext.hj.types.constr.C_Field;
import polyglot.ext.hj.types.constr.C_Lit;
import polyglot.ext.hj.types.constr.C_Local;
import polyglot.ext.hj.types.constr.C_Var;

import soot.ArrayType;
import soot.CompilationDeathException;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.factory.HjMethodFactory;
import soot.HjToJimple.jimple.utils.ArrayViewUtils;
import soot.HjToJimple.util.HjObject;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.Point;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootFieldRef;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

/*
 * Array indexing or access [ @point ] or get/set()
 * 
 */
public class HjArrayAccess extends HjAbstractArrayOper implements HjArrayOper {

  // array reference
  protected ValueBox arrayLocalBox;

  // array index
  protected Point point;

  // value to set in array
  protected ValueBox arrayValueBox;

  // whether this access can be optimized
  protected boolean isOptimizable;

  /**
   * The stored value starts unset. Call setArrayValue before genArraySet, because that method
   * reads arrayValueBox without a null check.
   */
  public HjArrayAccess(Local arrayLocal, Point point) {
    this.arrayLocalBox = new HjValueBox(arrayLocal);
    this.point = point;
  }

  /**
   * The direct base-array path is used only when the point is a single primitive index and the
   * view's HJ type has a statically known base. The array's type must be a RefType; with no HJ type
   * recorded for it, the get/set path is used.
   */
  public boolean isOptimizable() {
    HjParsedClassType hjType = Util.getHjType((RefType) arrayLocalBox.getValue().getType());
    return point.isPrimitiveIndex() && hjType != null && hjType.isBased();
  }

  /**
   * Returns the array reference for this array access expression.
   */
  public Local getArrayRef() {
    return (Local) arrayLocalBox.getValue();
  }

  /**
   * Sets the array reference for this array access expression.
   */
  public void setArrayRef(Local arrayLocal) {
    arrayLocalBox.setValue(arrayLocal);
  }

  /**
   * Returns the array point index for this array access expression.
   */
  public Point getArrayIndex() {
    return point;
  }

  /**
   * Sets the array point index for this array access expression.
   */
  public void setArrayIndex(Point point) {
    this.point = point;
  }

  /**
   * Returns the value to be stored by this array access expression.
   */
  public Value getArrayValue() {
    if (arrayValueBox != null) {
      return arrayValueBox.getValue();
    } else {
      return null;
    }
  }

  /**
   * Sets the value to be stored by this array access expression.
   */
  public void setArrayValue(Value value) {
    if (arrayValueBox != null) {
      arrayValueBox.setValue(value);
    } else {
      arrayValueBox = new HjValueBox(value);
    }
  }

  /**
   * Order is array box, then the point's boxes, then the stored value. For the value, its inner
   * use boxes are listed when it has any; otherwise the box itself is listed, as for a Local or a
   * constant.
   */
  public List getUseBoxes() {
    List useBoxes = new ArrayList();
    List valueBoxes;

    useBoxes.add(arrayLocalBox);
    useBoxes.addAll(point.getUseBoxes());

    if (arrayValueBox != null) {
      valueBoxes = arrayValueBox.getValue().getUseBoxes();
      if (valueBoxes.size() != 0) {
        useBoxes.addAll(valueBoxes);
      } else {
        useBoxes.add(arrayValueBox);
      }
    }

    return useBoxes;
  }

  /*
   * generates statements for set()
   */
  public List<Stmt> generateStmts(LocalGenerator lg) {
    return genArraySet(lg);
  }

  /*
   * generates statements for get(), storing the result in retValue
   */
  public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
    return genArrayGet(retValue, lg);
  }

  /**
   * A null retValue yields an empty list, so no read is emitted at all. A non-Local array value is
   * first copied into a temporary, because the field reference and invoke below need a Local base.
   */
  public List<Stmt> genArrayGet(Value retValue, LocalGenerator lg) {
    Value arrayValue;
    Local arrayLocal;

    List<Stmt> stmts = new ArrayList<Stmt>();
    if (retValue == null) {
      return stmts;
    }

    arrayValue = arrayLocalBox.getValue();
    if (arrayValue instanceof Local) {
      arrayLocal = (Local) arrayValue;
    } else {
      arrayLocal = lg.generateLocal(arrayValue.getType());
      stmts.add(Jimple.v().newAssignStmt(arrayLocal, arrayValue));
    }

    if (isOptimizable()) { // array is based and single primitive point
      // retValue =
      // arraylocal.getBaseArray()[calculateindex(arraylocal,point)];
      Value index = generateIndex(arrayLocal, point, stmts, lg);
      Local baseArray = generateArrayAccess(arrayLocal, stmts, lg);
      ArrayRef arrRef = Jimple.v().newArrayRef(baseArray, index);
      stmts.add(Jimple.v().newAssignStmt(retValue, arrRef));
    } else {
      // retValue = arraylocal.get(point);
      InvokeExpr invokeExpr = HjMethodFactory.getArrayValueMth(arrayLocal, point);
      AssignStmt assignStmt = Jimple.v().newAssignStmt(retValue, invokeExpr);
      stmts.add(assignStmt);
    }

    return stmts;
  }

  /*
   * generates statements for array.set()
   */
  public List<Stmt> genArraySet(LocalGenerator lg) {
    Value arrayValue;
    Local arrayLocal;
    Local valLocal;
    List<Stmt> stmts = new ArrayList<Stmt>();
    arrayValue = arrayLocalBox.getValue();
    if (arrayValue instanceof Local) {
      arrayLocal = (Local) arrayValue;
    } else {
      arrayLocal = lg.generateLocal(arrayValue.getType());
      stmts.add(Jimple.v().newAssignStmt(arrayLocal, arrayValue));
    }

    arrayValue = arrayValueBox.getValue();
    if (arrayValue instanceof Local) {
      valLocal = (Local) arrayValue;
    } else {
      valLocal = lg.generateLocal(arrayValue.getType());
      stmts.add(Jimple.v().newAssignStmt(valLocal, arrayValue));
    }

    if (isOptimizable()) { // array is based and single primitive point
      // arraylocal.getBaseArray()[calculateindex(arraylocal,point)] = valLocal;
      Value index = generateIndex(arrayLocal, point, stmts, lg);
      Local baseArray = generateArrayAccess(arrayLocal, stmts, lg);
      ArrayRef arrRef = Jimple.v().newArrayRef(baseArray, index);
      stmts.add(Jimple.v().newAssignStmt(arrRef, valLocal));
    } else {
      // arraylocal.set(valLocal, point);
      InvokeExpr invokeExpr = HjMethodFactory.setArrayValueMth(arrayLocal, valLocal, point, valLocal.getType());
      stmts.add(Jimple.v().newInvokeStmt(invokeExpr));
    }
    return stmts;
  }

  /*
   * return a Local which references the baseArray of a runtime ArrayView if the
   * argument is a HjArrayView, return the arrayReference to the baseArray
   */
  private Local generateArrayAccess(Local arrayLocal, List<Stmt> stmts, LocalGenerator lg) {
    final Type primitiveBaseType = ArrayViewUtils.getHjArrayViewPrimitiveType(arrayLocal.getType());

    final Type baseArrayType = ArrayType.v(ArrayViewUtils.getHjArrayViewRuntimeBaseType(arrayLocal.getType()), 1);

    final SootClass runtimeArrayViewClass = ArrayViewUtils.getHjArrayViewRuntimeClass(primitiveBaseType);

    final Local baseArrayLocal = lg.generateLocal(baseArrayType);

    final SootFieldRef fieldRef = Scene.v().makeFieldRef(runtimeArrayViewClass, "baseArray", baseArrayType, false);
    // assigent between same types
    stmts.add(Jimple.v().newAssignStmt(baseArrayLocal, Jimple.v().newInstanceFieldRef(arrayLocal, fieldRef)));

    return baseArrayLocal;
  }

  /*
   * Return a Local or Value which contains the index into the BaseArray of
   * an @point
   */
  private Value generateIndex(Local arrayViewLocal, Point p, final List<Stmt> stmts, final LocalGenerator lg) {
    final Iterator indexIter = p.getIndexList().iterator();
    final SootClass arrayViewClass = Scene.v().getSootClass("hj.lang.ArrayView");

    // The point's index list must hold exactly rank entries. More would overrun indexRankLocal,
    // and fewer leave null entries that later steps use.
    int numDims = p.getRank();
    assert numDims > 0;
    Value uniqueBaseLocal = null;
    Value offsetLocal = null;
    Value baseLocal[] = new Value[numDims];
    Value indexRankLocal[] = new Value[numDims]; // the locals with the
                                                 // separate index value for
                                                 // each dimension

    /**
     * begin with adjment of the indices by base value
     */
    final HjParsedClassType ct = Util.getHjType((RefType) arrayViewLocal.getType());
    if (ct.isBased()) {
      C_Var var = ct.base();

      isSupportedDepTypeClause(var); // throws unless the clause is a literal
      uniqueBaseLocal = lg.generateLocal(IntType.v());

      // This cast is reached only because the call above threw for any non-literal. The literal's
      // value must be an Integer.
      C_Lit lit = (C_Lit) var;
      Integer i = (Integer) lit.val();
      stmts.add(Jimple.v().newAssignStmt(uniqueBaseLocal, IntConstant.v(i.intValue())));

      if (ArrayViewUtils.isComplexArrayView(arrayViewLocal.getType())) {
        // Complex array views have two parts real/real, imag/imag. so
        // only emit calculation of the beginning of real part or imag
        // part. Therefore multiply by 2.
        stmts.add(Jimple.v()
            .newAssignStmt(uniqueBaseLocal, Jimple.v().newMulExpr(uniqueBaseLocal, IntConstant.v(2))));
      }
    }

    // must do same with offset, complex values yield two parts so multiply
    // offset by 2
    if (ct.isOffsetSet() && !ct.isZeroOffset()) {
      C_Var var = ct.offset();

      isSupportedDepTypeClause(var); // throws unless the clause is a literal
      offsetLocal = lg.generateLocal(IntType.v());

      C_Lit lit = (C_Lit) var;
      Integer i = (Integer) lit.val();
      stmts.add(Jimple.v().newAssignStmt(offsetLocal, IntConstant.v(i.intValue())));

      if (ArrayViewUtils.isComplexArrayView(arrayViewLocal.getType())) {
        // Complex array views have two parts real/real, imag/imag. so
        // only emit calculation of the beginning of real part or imag
        // part. Therefore multiply by 2.
        stmts.add(Jimple.v().newAssignStmt(offsetLocal, Jimple.v().newMulExpr(offsetLocal, IntConstant.v(2))));
      }
    }

    int i = 0;
    // copy each index of the point into its own local
    while (indexIter.hasNext()) {
      indexRankLocal[i] = lg.generateLocal(IntType.v());
      // setup index:
      stmts.add(Jimple.v().newAssignStmt(indexRankLocal[i],
          (Value) indexIter.next()));

      i++;
    }

    /*
     * now have the indexRanks which are not yet offset by the baseOfType This needs
     * to be calculated: index here views are zero based so initial index starts from
     * 0
     */

    /*
     * TODO: if the arrayView var is of a maximally deptype //() or some other way
     * known to be 1..n, should calculate these 2, 1, to avoid run time method calls
     * on domain
     * 
     */
    // 1. gather dimension sizes
    final Value dimSizeLocals[] = new Value[numDims];
    // Reused for every dimension and cleared after each use, so each getDimensionSize call is
    // built with exactly one argument.
    List paramList = new ArrayList(1);
    for (int i1 = 0; i1 < numDims; i1++) {
      dimSizeLocals[i1] = lg.generateLocal(IntType.v());
      // get dimension sizes
      // call arrayview.getDimensionSize(dim) (dim are 1 based)
      paramList.add(IntConstant.v(i1 + 1));
      // TODO consider adding a tag to indicate a set of such calls where
      // the result could be used many times.

      stmts.add(Jimple.v().newAssignStmt(dimSizeLocals[i1],
          Jimple.v().newVirtualInvokeExpr(arrayViewLocal, getDimSizeMethod().makeRef(), paramList)));

      paramList.clear();
    } // n-dim point, 0-based index -> n-dim dimension sizes

    // 2. compute the 1D stride of each dimension
    final Value dimOffsetTo1DLocals[] = new Value[numDims];
    // Strides are built from the last dimension backward: stride[i] = stride[i+1] * size[i+1].
    // Example: sizes (3,4,5) give strides (20,5,1). The size of dimension 0 is never used.
    for (int i1 = numDims - 1; i1 > -1; i1--) {
      dimOffsetTo1DLocals[i1] = lg.generateLocal(IntType.v());
      if (i1 == numDims - 1) { // last dimension has stride 1
        stmts.add(Jimple.v().newAssignStmt(dimOffsetTo1DLocals[i1], IntConstant.v(1)));
      } else {
        stmts.add(Jimple.v().newAssignStmt(dimOffsetTo1DLocals[i1],
            Jimple.v().newMulExpr(dimOffsetTo1DLocals[i1 + 1], dimSizeLocals[i1 + 1])));
      }
    }

    // adjust incoming indexes to 0 based if not
    if (!ct.isZeroBased()) {
      for (int i1 = 0; i1 < numDims; i1++) {
        // A static base is the same literal for every dimension, which is why one uniqueBaseLocal
        // serves them all.
        if (ct.isBased()) {
          stmts.add(Jimple.v().newAssignStmt(indexRankLocal[i1],
              Jimple.v().newSubExpr(indexRankLocal[i1], uniqueBaseLocal)));
        } else { // isSet or Unset
          // base is not known statically; this local is not assigned here
          baseLocal[i1] = lg.generateLocal(IntType.v());
          stmts.add(
              Jimple.v().newAssignStmt(indexRankLocal[i1], Jimple.v().newSubExpr(indexRankLocal[i1], baseLocal[i1])));
        }
      }
    }

    // c. multiply each index by the stride of its dimension
    for (int i1 = 0; i1 < numDims; i1++) {
      stmts.add(Jimple
          .v().newAssignStmt(indexRankLocal[i1],
              Jimple.v().newMulExpr(indexRankLocal[i1], dimOffsetTo1DLocals[i1])));
    }

    // d. add all together
    for (int i1 = 0; i1 < numDims - 1; i1++) {
      stmts.add(Jimple.v().newAssignStmt(indexRankLocal[0],
          Jimple.v().newAddExpr(indexRankLocal[0], indexRankLocal[i1 + 1])));
    }

    // e. add offset to the result
    if (!ct.isOffsetSet() || !ct.isZeroOffset()) {
      if (offsetLocal == null) {
        offsetLocal = lg.generateLocal(IntType.v());
        final SootFieldRef fieldRef = Scene.v().makeFieldRef(arrayViewClass, "offset", IntType.v(), false);
        stmts.add(
            Jimple.v().newAssignStmt(offsetLocal, Jimple.v().newInstanceFieldRef(arrayViewLocal, fieldRef)));
      }
      stmts.add(Jimple.v().newAssignStmt(indexRankLocal[0], Jimple.v().newAddExpr(indexRankLocal[0], offsetLocal)));
    }
    // indexRankLocal[0] has been overwritten step by step and now holds the final flat index.
    return indexRankLocal[0];
  }

  /**
   * Returns true for a literal and throws for everything else, so it never returns false.
   */
  private boolean isSupportedDepTypeClause(C_Var var) {
    if (var instanceof C_Lit) {
      return true;
    } else if (var instanceof C_Local || var instanceof C_Field) {
      throw new CompilationDeathException(0,
          "Limitation, final variable in arrayview depclause are not yet supported ");
    } else {
      throw new CompilationDeathException(0,
          "Error, can't get value of deptype property 'base' " + var);
    }
  }

  private SootMethod getDimSizeMethod() {
    final SootClass arrayViewClass = Scene.v().getSootClass("hj.lang.ArrayView");
    final List l = new ArrayList();
    l.add(IntType.v());
    return arrayViewClass.getMethod("getDimensionSize", l, IntType.v());
  }

  public Object clone() {
    // Copies the array local and a clone of the point. A value set through setArrayValue is not
    // carried into the copy.
    return new HjArrayAccess((Local) this.arrayLocalBox.getValue(), (Point) ((HjObject) this.point).clone());
  }

  public Type getType() {
    // TODO Get type from HjParsed Type?
    Type runtimeViewType = arrayLocalBox.getValue().getType();
    // The access's type is the primitive element type of the view, not the view type.
    return ArrayViewUtils.getHjArrayViewPrimitiveType(runtimeViewType);
  }

  @Override
  public String toString() {
    return "HjArrayAccess: " + this.arrayLocalBox.getValue() + "[" + point + "]";
  }
}
