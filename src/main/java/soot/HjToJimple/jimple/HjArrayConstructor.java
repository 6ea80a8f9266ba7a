/*
 * Lowers an HJ array-construction expression into Jimple. An optional pointwise operator object is
 * built from the captured locals. The static SpecializedArrayFactory instance is then asked for a
 * new array of arrayClass's type over the given distribution. generateStmts drives the whole
 * sequence: captured locals become constructor arguments, the dist becomes a local, getParamList
 * builds the factory call's arguments, and the result is copied into retValue when one is given.
 * getUseBoxes exposes the dist and the captured locals so that Soot passes can rewrite them in
 * place.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.BooleanType;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.utils.ArrayViewUtils;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.FieldRef;
import soot.jimple.IntConstant;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.NullConstant;
import soot.jimple.Stmt;

/*
 * array construction expression new array(dist, pointwise, local...)
 */
public class HjArrayConstructor extends HjAbstractArrayOper implements HjArrayOper {

  // array distribution
  protected Dist dist;

  // array pointwise
  protected SootClass pointwise;

  // list of locals exposed to array constructor
  protected List localBoxesList;

  // array class type which used as a type to be generated ArrayView
  protected SootClass arrayClass;

  public HjArrayConstructor(Dist dist) {
    this.dist = dist;
  }

  public HjArrayConstructor(Dist dist, SootClass pointwise) {
    this.dist = dist;
    this.pointwise = pointwise;
  }

  /**
   * Each captured local gets its own HjValueBox. A null or empty list leaves localBoxesList null,
   * which clone, getUseBoxes, toString and generateStmts each treat as having no captured locals.
   */
  public HjArrayConstructor(Dist dist, SootClass pointwise, List localsList, SootClass arrayClass) {
    this.dist = dist;
    this.pointwise = pointwise;

    if (localsList != null && localsList.size() > 0) {
      localBoxesList = new ArrayList();

      Iterator localIter = localsList.iterator();
      while (localIter.hasNext()) {
        localBoxesList.add(new HjValueBox((Local) localIter.next()));
      }
    }
    this.arrayClass = arrayClass;
  }

  public SootClass getPointWise() {
    return pointwise;
  }

  public void setPointWise(SootClass pointwise) {
    this.pointwise = pointwise;
  }

  /**
   * The copy shares dist, pointwise and arrayClass and boxes the same captured locals anew.
   */
  public Object clone() {
    List localsList = new ArrayList();
    if (localBoxesList != null) {
      Iterator localBoxIter = localBoxesList.iterator();
      while (localBoxIter.hasNext()) {
        localsList.add(((ValueBox) localBoxIter.next()).getValue());
      }
    }
    return new HjArrayConstructor(dist, pointwise, localsList, arrayClass);
  }

  public List getUseBoxes() {
    ArrayList useBoxesList = new ArrayList();

    // When the dist value is a compound expression, its inner use boxes are reported. A value with
    // no uses of its own is reported through the dist box itself, so a rewrite of uses reaches the
    // dist either way.
    if (dist != null) {
      ValueBox distVB = dist.getLocalValueBox();
      List valUseBoxes = distVB.getValue().getUseBoxes();
      if (valUseBoxes.size() == 0) {
        useBoxesList.add(distVB);
      } else {
        useBoxesList.addAll(valUseBoxes);
      }
    }

    if (localBoxesList != null) {
      useBoxesList.addAll(localBoxesList);
    }

    return useBoxesList;
  }

  public List getDefBoxes() {
    return Collections.emptyList();
  }

  public Stmt generateStmt() {
    return generateStmt(null);
  }

  /**
   * Single-statement generation yields null here, so the list-producing generateStmts is the path
   * that actually emits code.
   */
  public Stmt generateStmt(Local retLocal) {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see soot.HjToJimple.jimple.HjOperator#generateStmts(soot.HjToJimple.LocalGenerator)
   */
  public List<Stmt> generateStmts(LocalGenerator lg) {
    // With no return target, the factory result stays only in the fresh array local created below.
    return generateStmts(null, lg);
  }

  /*
   * (non-Javadoc)
   * 
   * @see soot.HjToJimple.jimple.HjOperator#generateStmts(soot.Value,
   * soot.HjToJimple.LocalGenerator)
   */
  public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
    List<Stmt> stmts = new ArrayList<Stmt>();
    /* $r30 = new hj.test.ArrayTest$1; ... $r30.<init>($r6, $r5, i0, z0); */
    List paramList = new ArrayList();
    List typeList = new ArrayList();
    Local objectLocal = null;

    // Captured locals become both the constructor arguments and, in the same order, the parameter
    // types used to pick the pointwise <init>. For example, captured i0:int and z0:boolean select
    // <init>(int, boolean) and emit specialinvoke <init>(i0, z0).
    if (localBoxesList != null) {
      Value value;
      Iterator localBoxIter = localBoxesList.iterator();
      while (localBoxIter.hasNext()) {
        value = ((ValueBox) localBoxIter.next()).getValue();
        paramList.add(value);
        typeList.add(value.getType());
      }
    }

    // The pointwise object is allocated and initialized before the factory call because its local
    // is passed as the second factory argument.
    if (pointwise != null) {
      SootMethod initMethod = Util.getMethodFromCH(pointwise, "<init>", typeList, VoidType.v());

      objectLocal = lg.generateLocal(pointwise.getType());
      Stmt assignStmt = Jimple.v().newAssignStmt(objectLocal, Jimple.v().newNewExpr(pointwise.getType()));
      stmts.add(assignStmt);

      InvokeStmt invokeStmt = Jimple.v()
          .newInvokeStmt(Jimple.v().newSpecialInvokeExpr(objectLocal, initMethod.makeRef(), paramList));
      stmts.add(invokeStmt);
    }

    /*
     * $r91 = (hj.array.sharedmemory.SpecializedArrayFactory)
     * <hj.array.sharedmemory.SpecializedArrayFactory: hj.array.sharedmemory.
     * SpecializedArrayFactory factory>; $r92 =
     * $r91.newDoubleArray(, $r20,, 1, 0, 0); r0 = $r92;
     */
    SootClass arrayFactory = Scene.v().getSootClass("hj.array.sharedmemory.SpecializedArrayFactory");
    // The shared factory instance is read from the static field factory into a local, because the
    // virtual invoke below needs a local receiver.
    Local factoryLocal = lg.generateLocal(arrayFactory.getType());
    FieldRef fieldRef = Jimple.v()
        .newStaticFieldRef(Scene.v().makeFieldRef(arrayFactory, "factory", arrayFactory.getType(), true));
    stmts.add(Jimple.v().newAssignStmt(factoryLocal, fieldRef));

    Value distValue = dist.getDistValue();
    Local distLocal;

    // A non-local dist value is first copied into a fresh local, so the factory call receives a
    // plain local as its first argument.
    if (!(distValue instanceof Local)) {
      distLocal = lg.generateLocal(distValue.getType());
      stmts.add(Jimple.v().newAssignStmt(distLocal, distValue));
    } else {
      distLocal = (Local) distValue;
    }

    // The lookup signature has five parameters: the dist type, Operator$Pointwise and three
    // booleans. These match, position by position, the five arguments getParamList returns.
    typeList = new ArrayList();
    typeList.add(distLocal.getType());
    typeList.add(Scene.v().getSootClass("hj.array.Operator$Pointwise").getType());
    typeList.add(BooleanType.v());
    typeList.add(BooleanType.v());
    typeList.add(BooleanType.v());

    paramList = getParamList(distLocal, objectLocal, arrayClass);

    // arrayClass, set only by the four-argument constructor, fixes both the factory method's
    // return type and the type of the result local.
    Type retType = arrayClass.getType();

    SootMethod arrayMethod = ArrayViewUtils.getArrayMethod(arrayFactory, typeList, retType);

    Local arrayLocal = lg.generateLocal(arrayClass.getType());
    Stmt assignStmt = Jimple.v().newAssignStmt(arrayLocal,
        Jimple.v().newVirtualInvokeExpr(factoryLocal, arrayMethod.makeRef(), paramList));
    stmts.add(assignStmt);

    if (retValue != null) {
      stmts.add(Jimple.v().newAssignStmt(retValue, arrayLocal));
    }

    return stmts;
  }

  /**
   * Flags are passed as IntConstants because Jimple represents boolean constants as ints. With a
   * pointwise the arguments are (dist, pw, 1, 0, 0). Without one, the pointwise slot is null and
   * the first two flags are both 1, giving (dist, null, 1, 1, 0).
   */
  protected ArrayList getParamList(Local distLocal, Local pwLocal, SootClass arrayClass) {
    ArrayList paramList = new ArrayList();
    // setup parameters for array constructor
    paramList.add(distLocal);
    // prepare pointwise(or not)
    if (pointwise != null) {
      paramList.add(pwLocal);
      paramList.add(IntConstant.v(1));
      paramList.add(IntConstant.v(0));
    } else {
      paramList.add(NullConstant.v());
      paramList.add(IntConstant.v(1));
      paramList.add(IntConstant.v(1));
    }

    // last flag parameter
    paramList.add(IntConstant.v(0));

    return paramList;
  }

  public String toString() {
    String str = "HjArrayConstructor pointwise: " + this.pointwise + " distribution: " + this.dist;

    str += " locals: ";
    if (localBoxesList != null) {
      Iterator localBoxIter = localBoxesList.iterator();
      while (localBoxIter.hasNext()) {
        str += ((ValueBox) localBoxIter.next()).getValue() + " ";
      }
    }

    return str;
  }

  public Type getType() {
    // the constructed array class; the constructors without one leave a class-less type
    return arrayClass != null ? arrayClass.getType() : RefType.v();
  }
}
