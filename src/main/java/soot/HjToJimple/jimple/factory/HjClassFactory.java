/*
 * Looks up two activity classes by name in the Soot Scene on each call.
 */
package soot.HjToJimple.jimple.factory;

import soot.Scene;
import soot.SootClass;

public class HjClassFactory {
  public static SootClass hjLangActivity() {
    return Scene.v().getSootClass("hj.lang.activity");
  }

  public static SootClass hjWshActivity() {
    return Scene.v().getSootClass("hj.runtime.wsh.Activity");
  }
}
