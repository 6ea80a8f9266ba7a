package soot.HjToJimple.jimple.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.utils.ArrayViewUtils;
import soot.HjToJimple.util.Point;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.StaticInvokeExpr;

public class HjMethodFactory {

  public static StaticInvokeExpr here() {
    SootClass langRuntimeClass = Scene.v().getSootClass("hj.lang.Runtime");
    SootClass langPlaceClass = Scene.v().getSootClass("hj.lang.place");
    Type langPlaceType = langPlaceClass.getType();

    // Resolves the no-argument Runtime.here() that returns a place, so the invoke passes no
    // arguments.
    SootMethod hereMethod = langRuntimeClass.getMethod("here", Collections.EMPTY_LIST, langPlaceType);
    return Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), Collections.EMPTY_LIST);
  }

  public static StaticInvokeExpr asPlace(Local placeArg) {
    SootClass langRuntimeClass = Scene.v().getSootClass("hj.lang.Runtime");
    SootClass langPlaceClass = Scene.v().getSootClass("hj.lang.place");
    Type langPlaceType = langPlaceClass.getType();

    List<Type> asPlaceTypeList = new ArrayList<Type>();
    asPlaceTypeList.add(langPlaceType);

    // The lookup is asPlace(place) returning place, and placeArg is its only argument.
    SootMethod asPlaceMethod = langRuntimeClass.getMethod("asPlace", asPlaceTypeList, langPlaceType);

    // (place) asPlace has parameter local
    List<Local> asPlaceParamList = new ArrayList<Local>();
    asPlaceParamList.add(placeArg);

    return Jimple.v().newStaticInvokeExpr(asPlaceMethod.makeRef(), asPlaceParamList);
  }

  public static StaticInvokeExpr getCurrentActivity() {
    SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
    SootClass hjLangActivityClass = Scene.v().getSootClass("hj.lang.activity");

    SootMethod getCurrentActivityMethod =
      hjRTClass.getMethod("getCurrentActivity", Collections.EMPTY_LIST, hjLangActivityClass.getType());
    return Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), Collections.EMPTY_LIST);
  }

  public static StaticInvokeExpr getCurrentWshActivity() {
    // The WSH activity comes from its own runtime class and returns hj.runtime.wsh.Activity, not
    // hj.lang.activity.
    SootClass hjRTClass = Scene.v().getSootClass("hj.runtime.wsh.WshRuntime_c");
    SootClass hjWshActivityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");

    SootMethod getCurrentActivityMethod =
      hjRTClass.getMethod("getCurrentWshActivity", Collections.EMPTY_LIST, hjWshActivityClass.getType());
    return Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), Collections.EMPTY_LIST);
  }

  /**
   * Create a method of the form: array.get(x) where x can be a single local or a list of locals
   * @param arrayLocal
   *  the local that the get method refers to.
   * @param point
   *  list of locals or a single local holding a collection of locals.
   * @return
   *  the virtual invoke of the get method on arrayLocal.
   */
  public static InvokeExpr getArrayValueMth(Local arrayLocal, Point point) {
    // Get the ArrayView class
    SootClass arrayClass = ((RefType) arrayLocal.getType()).getSootClass();

    // Prepare parameters (index)
    List paramList = new ArrayList();
    List<Type> typeList = new ArrayList<Type>();
    // A point held in one local is passed as a single argument; otherwise each index becomes its
    // own argument. The parameter types follow the same split so the lookup signature matches the
    // arguments.
    if (point.getPointLocal() != null) {// only one parameter
      paramList.add(point.getPointLocal());
      typeList.add(point.getPointLocal().getType());
    } else {// more than one parameter
      paramList = point.copyIndexList();
      typeList = point.copyIndexTypeList();
    }

    // Prepare return Type
    Type targetType = ArrayViewUtils.getHjArrayViewRuntimeBaseType(arrayLocal.getType());

    // Get Method from Array Class
    SootMethod getMethod = Util.getMethodFromCH(arrayClass, "get", typeList, targetType);
    // For complex views the lookup return type is float or double, because the runtime base type
    // never yields a complex type. getMethodFromCH searches superclasses too, so an inherited get
    // is found.
    return Jimple.v().newVirtualInvokeExpr(arrayLocal, getMethod.makeRef(), paramList);
  }

  public static InvokeExpr setArrayValueMth(Local arrayViewLocal, Local assignedLocal, Point point, Type targetType) {

    // Get the ArrayView class
    // all of ArrayView belongs to Reference Type
    SootClass arrayClass = ((RefType) arrayViewLocal.getType()).getSootClass();

    // Prepare parameters
    List<Value> paramList = new ArrayList<Value>();
    List<Type> typeList = new ArrayList<Type>();
    // Same split as in getArrayValueMth: one point local, or one argument per index.
    if (point.getPointLocal() != null) {
      paramList.add(point.getPointLocal());
      typeList.add(point.getPointLocal().getType());
    } else {
      paramList = point.copyIndexList();
      typeList = point.copyIndexTypeList();
    }
    // the assigned value goes in front of the indices
    paramList.add(0, assignedLocal);
    // The value's parameter type is the view's runtime base type, so a complex view expects float
    // or double here. Example: a 2-D int view with indices i and j is looked up as set(int, int,
    // int).
    typeList.add(0, ArrayViewUtils.getHjArrayViewRuntimeBaseType(arrayViewLocal.getType()));

    // set must return void; a signature with any other return type is not matched.
    SootMethod setMethod = Util.getMethodFromCH(arrayClass, "set", typeList, VoidType.v());
    return Jimple.v().newVirtualInvokeExpr(arrayViewLocal, setMethod.makeRef(), paramList);
  }

}
