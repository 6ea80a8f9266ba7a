/*
 * Builds Jimple statements and region objects for the Hj translation. The place and activity
 * builders take a static invoke expression from HjMethodFactory and wrap it in an assign statement
 * whose target is the given local or value. The region builders only construct the Hj
 * implementation of each region interface.
 */
package soot.HjToJimple.jimple.factory;

import soot.HjToJimple.jimple.AsyncRegionExpr;
import soot.HjToJimple.jimple.ForEachRegionExpr;
import soot.HjToJimple.jimple.ForLoopRegionExpr;
import soot.HjToJimple.jimple.HjAsyncRegionExpr;
import soot.HjToJimple.jimple.HjForEachRegionExpr;
import soot.HjToJimple.jimple.HjForLoopRegionExpr;
import soot.HjToJimple.jimple.HjNopRegionExpr;
import soot.HjToJimple.jimple.HjRegionExit;
import soot.HjToJimple.jimple.HjRegionStmt;
import soot.HjToJimple.jimple.NopRegionExpr;
import soot.HjToJimple.jimple.Region;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionExit;
import soot.HjToJimple.jimple.RegionStmt;
import soot.Local;
import soot.Value;
import soot.jimple.Jimple;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;

public class HjStmtFactory {
  

  /**
   * Produces placeLocal = hj.lang.Runtime.here(); the call's declared return type is
   * hj.lang.place, so placeLocal should have that type.
   */
  public static Stmt here(Local placeLocal) {
    StaticInvokeExpr staticInvoke = HjMethodFactory.here();
    return Jimple.v().newAssignStmt(placeLocal, staticInvoke);
  }
  
  
  /**
   * The target is a Value, so it may be any assignable value and not only a local; placeArg is the
   * single argument passed to asPlace.
   */
  public static Stmt asPlace(Value toPlaceLocal, Local placeArg) {
    StaticInvokeExpr staticInvoke = HjMethodFactory.asPlace(placeArg);
    // assign to local of type "place"
    
    return Jimple.v().newAssignStmt(toPlaceLocal, staticInvoke);
  }
  
  /**
   * Assigns the result of WshRuntime_c.getCurrentWshActivity, declared as hj.runtime.wsh.Activity,
   * to wshActivityLocal.
   */
  public static Stmt getCurrentActivity_HjWshActivity(Value wshActivityLocal) {
    StaticInvokeExpr staticInvokeExpr = HjMethodFactory.getCurrentWshActivity();
    return Jimple.v().newAssignStmt(wshActivityLocal, staticInvokeExpr);
  }

  /**
   * Assigns the result of hj.lang.Runtime.getCurrentActivity, declared as hj.lang.activity, to
   * langActivityLocal.
   */
  public static Stmt getCurrentActivity_HjLangActivity(Value langActivityLocal) {
    StaticInvokeExpr staticInvokeExpr = HjMethodFactory.getCurrentActivity();
    return Jimple.v().newAssignStmt(langActivityLocal, staticInvokeExpr);
  }
  
  /**
   * The cast to hj.runtime.wsh.Activity is checked when the code runs, so the assignment succeeds
   * only if the activity object really is of that class.
   */
  public static Stmt assignLangActivityToActivityWsh(Local activityLocal, Local langActivityLocal) {
    return Jimple.v().newAssignStmt(activityLocal,
            Jimple.v().newCastExpr(langActivityLocal,
                    HjClassFactory.hjWshActivity().getType()));
  }

  /** A statement holding the region expression r. */
  public static RegionStmt newRegionStmt(Region r) {
    return new HjRegionStmt(r);
  }

  /** The exit of the region that entry begins. */
  public static RegionExit newRegionExitExpr(RegionEntry entry) {
    return new HjRegionExit(entry);
  }

  /**
   * Each region builder returns a new object on every call; nothing is shared or cached.
   */
  public static AsyncRegionExpr newAsyncRegionExpr() {
    return new HjAsyncRegionExpr();
  }

  public static ForEachRegionExpr newForEachRegionExpr() {
    return new HjForEachRegionExpr();
  }

  public static ForLoopRegionExpr newForLoopRegionExpr() {
    return new HjForLoopRegionExpr();
  }

  /**
   * title is passed unchanged to the HjNopRegionExpr constructor.
   */
  public static NopRegionExpr newNopRegionExpr(String title) {
    return new HjNopRegionExpr(title);
  }
}
