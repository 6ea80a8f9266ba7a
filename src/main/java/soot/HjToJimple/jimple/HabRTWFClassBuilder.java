/*
 * Rewrites methods into the fast/slow clone form of the hj.runtime.wst.adaptive work-stealing
 * runtime. buildFrameClass makes an ActivationFrame subclass with a field for each saved local.
 * genFastClone then numbers every continuation point in the region tree and derives two bodies.
 * Before each async, finish exit or transformed call, the fast clone stores live locals and a pc
 * label into its frame. The slow clone reloads those locals from a passed frame and resumes
 * through a table switch on pc. extractAsync must register every transformed method first, and
 * createFCMethod must run before buildFrameClass.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.BooleanType;
import soot.ByteType;
import soot.DoubleType;
import soot.FloatType;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
import soot.IntType;
import soot.IntegerType;
import soot.Local;
import soot.LongType;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.ShortType;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.IntConstant;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.JimpleLocal;

/**
 * Extends HabRTClassBuilder, which supplies methodNameMap, buildAtomicRegion, removeIdentityStmt,
 * habHFWorker and the boxing helpers. The constructor resolves the runtime classes, methods and
 * the pc field once, so later steps only make refs to them.
 */
public class HabRTWFClassBuilder extends HabRTClassBuilder {
  /**
   * Every class named here must already be loaded in the Scene. getMethodByName throws when no
   * method, or more than one method, has the name, so the overloaded endMethodSlow is looked up by
   * full subsignature instead.
   */
  public HabRTWFClassBuilder() {
    habWFWorker = Scene.v().getSootClass("hj.runtime.wst.adaptive.Worker");
    habWFClosure = Scene.v().getSootClass("hj.runtime.wst.adaptive.Closure");
    habWFFinishTreeNode = Scene.v().getSootClass("hj.runtime.wst.adaptive.FinishTreeNode");
    habWFRuntime = Scene.v().getSootClass("hj.runtime.wst.adaptive.Runtime");
    habWFFrame = Scene.v().getSootClass("hj.runtime.wst.adaptive.ActivationFrame");
    habWFFrameStolenException = Scene.v().getSootClass("hj.runtime.wst.adaptive.WorkerBlockedException");

    // startFinish, stopFinishSlow and stopFinishFast bracket each finish region; the boolean
    // result of the slow variant decides whether the slow clone may continue.
    habWFWorkerStartFinish = habWFWorker.getMethodByName("startFinish");
    habWFWorkerStopFinishSlow = habWFWorker.getMethodByName("stopFinishSlow");
    habWFWorkerStopFinishFast = habWFWorker.getMethodByName("stopFinishFast");

    habWFWorkerGetClosure = habWFWorker.getMethodByName("getClosure");

    habWFRuntimeStartWorkers = habWFRuntime.getMethodByName("startWorkers");

    habWFWorkerPopFrameOrAbort = habWFWorker.getMethodByName("popAndAbortOnSteal");
    habWFWorkerPushFrame = habWFWorker.getMethodByName("pushContinuation");
    habWFWorkerBeginMethod = habWFWorker.getMethodByName("beginMethod");
    habWFWorkerEndMethodSlow = habWFWorker.getMethod("void endMethodSlow()");
    habWFWorkerEndMethodSlowObject = habWFWorker.getMethod("void endMethodSlow(java.lang.Object)");
    habWFWorkerEndMethodFast = habWFWorker.getMethodByName("endMethodFast");

    // pc is the int field of ActivationFrame that holds the continuation label. genFastClone
    // numbers labels so that pc equals an index into the continuation list.
    habWFFramePC = habWFFrame.getFieldByName("pc");
  }

  public SootClass habWFWorker;
  /**
   * Superclass of each generated frame class, and the declared type of the frame parameter of
   * every slow clone.
   */
  public SootClass habWFFrame;
  public SootClass habWFClosure;
  public SootClass habWFFinishTreeNode;
  public SootClass habWFRuntime;
  /**
   * Loaded from WorkerBlockedException; it is added to the throws list of both clones and of each
   * frame's execute method.
   */
  public SootClass habWFFrameStolenException;

  public SootMethod habWFWorkerStartFinish;
  public SootMethod habWFWorkerStopFinishSlow;
  public SootMethod habWFWorkerStopFinishFast;

  public SootMethod habWFWorkerGetClosure;
  public SootMethod habWFWorkerGetCurrentFinishScope;

  public SootMethod habWFWorkerBeginMethod;
  public SootMethod habWFWorkerEndMethodSlow;
  public SootMethod habWFWorkerEndMethodSlowObject;
  public SootMethod habWFWorkerEndMethodFast;

  public SootMethod habWFWorkerCheckActivationFrameStolen;

  public SootMethod habWFRuntimeStartWorkers;

  public SootMethod habWFFrameSetFinishScope;
  public SootMethod habWFClosureGetCurrentFinishScope;

  public SootMethod habWFWorkerPopFrame;
  public SootMethod habWFWorkerPopFrameOrAbort;
  public SootMethod habWFWorkerPushFrame;

  public SootField habWFFramePC;

  /**
   * Lazily created builder that v() shares with all of its callers.
   */
  private static HabRTClassBuilder habClassBuilder = null;

  /**
   * Creates the builder on the first call; at that point the constructor needs the runtime classes
   * to be in the Scene already.
   */
  public static HabRTClassBuilder v() {
    if (habClassBuilder == null)
      habClassBuilder = new HabRTWFClassBuilder();
    return habClassBuilder;
  }

  /**
   * Only records the method under its signature string. hasInnerCont, hasInnerMethodCont,
   * handleInvoke and genFrameClassFields treat a call as a continuation point exactly when its
   * target is in methodNameMap.
   */
  public void extractAsync(SootMethod newMethod, SootMethod origMethod, RSTNode rstNode, Map contMethodMap,
      int classID) {
    methodNameMap.put(origMethod.toString(), origMethod);
  }

  /**
   * Builds the fast-clone method and prepends a Worker parameter. The clone is given the same Body
   * object as origMethod, so the parameter renumbering and the worker identity statement below
   * also change origMethod's body. Later steps rely on this when they read parameter i + 1 from
   * that body.
   */
  public SootMethod createFCMethod(SootMethod origMethod, HabAttrBox habBox) {
    SootMethod methodClone = new SootMethod(origMethod.getName(), origMethod.getParameterTypes(), origMethod
        .getReturnType(), origMethod.getModifiers());
    methodClone.setActiveBody(origMethod.retrieveActiveBody());
    Util.setRSTNode(methodClone, Util.getRSTNode(origMethod));
    methodClone.addExceptionIfAbsent(habWFFrameStolenException);
    // Runs while the clone still has the original parameter count, so it shifts that many
    // ParameterRef indices up by one to free index 0. For (int a, Object b), @parameter0 becomes
    // @parameter1 and @parameter1 becomes @parameter2.
    incParamRef(methodClone);

    Local worker = new JimpleLocal("$worker", habWFWorker.getType());
    origMethod.retrieveActiveBody().getLocals().add(worker);
    habBox.setFCWorker(worker);
    List paramTypes = new ArrayList();
    // The worker is always parameter 0, ahead of the original parameters.
    paramTypes.add(0, habWFWorker.getType());
    paramTypes.addAll(origMethod.getParameterTypes());
    methodClone.setParameterTypes(paramTypes);

    Stmt workerStmt = Jimple.v().newIdentityStmt(worker, Jimple.v().newParameterRef(habWFWorker.getType(), 0));
    JimpleBody methodBody = (JimpleBody) origMethod.retrieveActiveBody();
    // The worker identity statement goes right after the last identity statement, or first when
    // there is none, so identity statements stay ahead of all other code.
    Stmt workerPredStmt = (Stmt) methodBody.getUnits().getPredOf(methodBody.getFirstNonIdentityStmt());
    if (workerPredStmt == null)
      methodBody.getUnits().addFirst(workerStmt);
    else
      methodBody.getUnits().insertAfter(workerStmt, workerPredStmt);

    // The clone keeps the original name; the added Worker parameter gives it a signature different
    // from origMethod's.
    origMethod.getDeclaringClass().addMethod(methodClone);

    return methodClone;
  }

  /**
   * Creates the void slow-clone method with parameters (Worker, ActivationFrame) around an already
   * prepared body.
   */
  public SootMethod createSCMethod(SootMethod fastMethod, Body slowBody) {
    SootClass _class = fastMethod.getDeclaringClass();
    String methodName = fastMethod.getName() + "Slow";
    boolean check = true;
    // Appends underscores until getMethodByName throws; for example, if fooSlow already exists,
    // the next name tried is fooSlow_. Any exception from the lookup ends the loop.
    while (check) {
      try {
        _class.getMethodByName(methodName);
        methodName += "_";
      } catch (Exception e) {
        check = false;
      }
    }
    ArrayList paramTypes = new ArrayList();
    paramTypes.add(habWFWorker.getType());
    paramTypes.add(habWFFrame.getType());
    // The modifiers are copied from the fast method, so a static method gets a static slow clone,
    // which buildFrameExecSlow then calls statically.
    SootMethod slowCloneMethod = new SootMethod(methodName, paramTypes, VoidType.v(), fastMethod.getModifiers());
    slowCloneMethod.setActiveBody(slowBody);
    slowCloneMethod.addExceptionIfAbsent(habWFFrameStolenException);
    slowCloneMethod.setDeclaringClass(_class);
    _class.addMethod(slowCloneMethod);

    return slowCloneMethod;
  }

  /**
   * Produces both clones from the fast clone's body. Labels start at 1 because label 0 is reserved
   * for the method entry, which is placed at index 0 of contStmtList after the walk.
   */
  public SootMethod genFastClone(SootMethod origMethod, SootClass frameClass, SootMethod frameConSC, Map contMethodMap,
      HabAttrBox habBox) {
    SootMethod methodClone = habBox.getFastClone();
    JimpleBody bodyClone = (JimpleBody) methodClone.getActiveBody();
    Local worker = habBox.getFCWorker();
    LocalGenerator lg = new LocalGenerator(bodyClone);
    // Holds the current frame in both clones. handleFastBody assigns a new frame to it, and
    // handleSlowBody casts the frame parameter into it.
    Local frameLocal = lg.generateLocal("frame", frameClass.getType());
    ArrayList contStmtList = new ArrayList();
    int labelCount = 1;

    // handleMethodBody appends one continuation statement per label, in label order, so once the
    // entry is added at index 0, contStmtList.get(k) is the resume point for pc k. With one async
    // followed by one transformed call, the list ends as [entry, nop after async, nop after call],
    // with pc values 1 and 2 stored before them.
    labelCount = this.handleMethodBody(Util.getRSTNode(methodClone), frameClass, methodClone, frameConSC, bodyClone,
        worker, frameLocal, lg, contMethodMap, habBox, contStmtList, labelCount, false);

    contStmtList.add(0, bodyClone.getFirstNonIdentityStmt());

    // Generate switchStmt
    habBox.setContList(contStmtList);
    // This is the last identity statement. The pc load and the switch go right after it, ahead of
    // all original code.
    Stmt lastStmt = (Stmt) bodyClone.getUnits().getPredOf(bodyClone.getFirstNonIdentityStmt());
    Local tLocal = lg.generateLocal(IntType.v());
    Stmt asgnStmt = Jimple.v().newAssignStmt(tLocal, Jimple.v().newInstanceFieldRef(frameLocal, habWFFramePC.makeRef()));
    bodyClone.getUnits().insertAfter(asgnStmt, lastStmt);
    lastStmt = asgnStmt;
    // The last unit serves as the switch's default target, and a nop is inserted ahead of it.
    Stmt defaultTarget = (Stmt) bodyClone.getUnits().getLast();
    bodyClone.getUnits().insertBefore(Jimple.v().newNopStmt(), defaultTarget);
    // Keys run from 0 to size - 1, matching the labels assigned above.
    Stmt tableSwitch = Jimple.v().newTableSwitchStmt(tLocal, 0, contStmtList.size() - 1, contStmtList, defaultTarget);
    bodyClone.getUnits().insertAfter(tableSwitch, lastStmt);

    // The placeholder assignment frame = worker becomes the very first unit, ahead of the identity
    // statements, and is not kept. handleFastBody removes it, and handleSlowBody first reads its
    // cloned body's worker and frame locals from it, then removes it.
    bodyClone.getUnits().addFirst(Jimple.v().newAssignStmt(frameLocal, worker));

    // genSlowClone
    JimpleBody slowBody = (JimpleBody) bodyClone.clone();
    this.handleFastBody(frameClass, methodClone, worker, frameLocal, bodyClone, frameConSC);
    // wsTool is rebuilt on the slow body because genStopFinishSlow asks it about statements of
    // that body, and those are different objects from the fast body's.
    wsTool = new HjWSTool(slowBody);
    this.handleSlowBody(frameClass, origMethod, slowBody, frameConSC, habBox);

    return methodClone;
  }

  /**
   * Turns the shared body into the fast clone, which always starts fresh. Instead of the resume
   * switch, it allocates and constructs a new frame and announces it with beginMethod. It also
   * rewrites returns, region markers and HjDistHere assignments.
   */
  protected void handleFastBody(SootClass frameClass, SootMethod methodClone, Local worker, Local frameLocal,
      JimpleBody bodyClone, SootMethod frameConSC) {
    // Handling _FAST_BODY_
    // remove the frame assignment, the pc load and the switch
    bodyClone.getUnits().remove(bodyClone.getUnits().getFirst());
    // Once the placeholder is gone, the first non-identity unit is the pc load, followed by the
    // table switch. These two removals therefore depend on the order in which genFastClone
    // inserted them.
    bodyClone.getUnits().remove(bodyClone.getFirstNonIdentityStmt());
    bodyClone.getUnits().remove(bodyClone.getFirstNonIdentityStmt());

    Stmt lastStmt = (Stmt) bodyClone.getUnits().getPredOf(bodyClone.getFirstNonIdentityStmt());
    Stmt newFrameStmt = Jimple.v().newAssignStmt(frameLocal, Jimple.v().newNewExpr(frameClass.getType()));
    bodyClone.getUnits().insertAfter(newFrameStmt, lastStmt);
    lastStmt = newFrameStmt;

    // call constructor and begin method with the frame
    ArrayList frameConParams = new ArrayList();
    // Constructor arguments mirror buildFrameConSC: the receiver for instance methods, then the
    // original parameters. Those sit at indices 1 and up, because index 0 is the worker.
    if (!methodClone.isStatic()) {
      frameConParams.add(bodyClone.getThisLocal());
    }
    for (int i = 1; i < methodClone.getParameterCount(); i++)
      frameConParams.add(bodyClone.getParameterLocal(i));
    Stmt specialInvoke = Jimple.v().newInvokeStmt(
        Jimple.v().newSpecialInvokeExpr(frameLocal, frameConSC.makeRef(), frameConParams));
    bodyClone.getUnits().insertAfter(specialInvoke, lastStmt);
    lastStmt = specialInvoke;

    // beginMethod is placed after the constructor call, so it receives a frame whose fields the
    // constructor has already filled.
    specialInvoke = Jimple.v().newInvokeStmt(
        Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerBeginMethod.makeRef(), frameLocal));
    bodyClone.getUnits().insertAfter(specialInvoke, lastStmt);
    lastStmt = specialInvoke;

    // A snapshot iterator is used because the loop inserts and removes units while walking them.
    Iterator stmtIt = bodyClone.getUnits().snapshotIterator();
    while (stmtIt.hasNext()) {
      Stmt stmt = (Stmt) stmtIt.next();
      // endMethodFast goes before every return, whether or not it returns a value; unlike in the
      // slow clone, the return itself is kept.
      if (stmt instanceof ReturnVoidStmt || stmt instanceof ReturnStmt) {
        specialInvoke = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerEndMethodFast.makeRef()));
        bodyClone.getUnits().insertBefore(specialInvoke, stmt);
      } else if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ReturnRegionExpr) {
          bodyClone.getUnits().swapWith(stmt, Jimple.v().newReturnVoidStmt());
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof RegionExit) {
          // handleMethodBody set the scratch value to the label of the nop that follows this
          // finish exit.
          int labelID = ((RegionStmt) stmt).getScratch();
          genStopFinishFast(frameClass, stmt, worker, frameLocal, bodyClone, labelID);
          bodyClone.getUnits().remove(stmt);
        }
      } else if (stmt instanceof AssignStmt) {
        // HjDistHere is replaced by a call to place on the worker, assigned to the same left
        // operand.
        if (((AssignStmt) stmt).getRightOp() instanceof HjDistHere) {
          Value distVal = ((AssignStmt) stmt).getLeftOp();

          bodyClone
          .getUnits()
          .insertBefore(
              Jimple
              .v()
              .newAssignStmt(
                  distVal,
                  Jimple
                  .v()
                  .newVirtualInvokeExpr(
                      worker,
                      habHFWorker.getMethodByName("place").makeRef(),
                      Collections.EMPTY_LIST)), stmt);
          bodyClone.getUnits().remove(stmt);
        }
      }
    }
  }

  /**
   * Turns the cloned body into the slow clone, which resumes a frame. It is declared with
   * origMethod's name plus Slow, takes (Worker, ActivationFrame) parameters and returns void, so
   * returned values are handed to endMethodSlow instead.
   */
  protected void handleSlowBody(SootClass frameClass, SootMethod origMethod, JimpleBody slowBody, SootMethod frameConSC,
      HabAttrBox habBox) {
    SootMethod slowMethod = createSCMethod(origMethod, slowBody);
    habBox.setSlowClone(slowMethod);
    LocalGenerator lg = new LocalGenerator(slowBody);

    // The first unit is the frame = worker placeholder from genFastClone; its operands are this
    // body's worker and frame locals.
    Stmt firstIdStmt = (Stmt) slowBody.getUnits().getFirst();
    Local worker = (Local) ((AssignStmt) firstIdStmt).getRightOp();
    Local frameLocal = (Local) ((AssignStmt) firstIdStmt).getLeftOp();
    slowBody.getUnits().remove(firstIdStmt);

    // Stored so later steps can find the slow clone's worker and frame locals.
    habBox.setSCWorker(worker);
    habBox.setSCFrame(frameLocal);

    // remove first id stmts
    removeIdentityStmt(slowBody, 0);

    // insert endMethod before return
    Iterator stmtIt = slowBody.getUnits().snapshotIterator();
    while (stmtIt.hasNext()) {
      Stmt stmt = (Stmt) stmtIt.next();
      Stmt insertStmt = null;
      // endMethodSlow is inserted before the return, which also redirects the jumps to the return.
      if (stmt instanceof ReturnVoidStmt) {
        // insert endMethod
        insertStmt = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerEndMethodSlow.makeRef()));
        slowBody.getUnits().insertBefore(insertStmt, stmt);
      } else if (stmt instanceof ReturnStmt) {
        // insert endMethod with parameter
        Value retObj = ((ReturnStmt) stmt).getOp();
        // Primitive results are first boxed into a fresh local. genReturnObject returns null for
        // reference types, which are passed as they are.
        Stmt asgnStmt = genReturnObject(retObj, lg);
        if (asgnStmt != null) {
          // Return non-object, insert assignment
          slowBody.getUnits().insertBefore(asgnStmt, stmt);
          retObj = (Local) ((AssignStmt) asgnStmt).getLeftOp();
        }
        insertStmt = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerEndMethodSlowObject.makeRef(), retObj));
        slowBody.getUnits().insertBefore(insertStmt, stmt);
        // replace return stmt with return void
        ReturnVoidStmt retVoidStmt = Jimple.v().newReturnVoidStmt();
        // The slow clone is declared void, so each value return is swapped for return void once
        // the value has gone to endMethodSlow.
        slowBody.getUnits().swapWith(stmt, retVoidStmt);
      } else if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ReturnRegionExpr) {
          // replace return region with return void
          slowBody.getUnits().swapWith(stmt, Jimple.v().newReturnVoidStmt());
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof RegionExit) {
          // generate_stopfinishslow
          int labelID = ((RegionStmt) stmt).getScratch();
          // The unit after the exit is the continuation nop that handleMethodBody placed there;
          // genStopFinishSlow branches to it.
          Stmt contStmt = (Stmt) slowBody.getUnits().getSuccOf(stmt);

          genStopFinishSlow(stmt, contStmt, frameClass, frameLocal, worker, lg, slowBody, labelID);
          slowBody.getUnits().remove(stmt);
        }
      } else if (stmt instanceof AssignStmt) {
        if (((AssignStmt) stmt).getRightOp() instanceof HjDistHere) {
          Value distVal = ((AssignStmt) stmt).getLeftOp();

          slowBody
          .getUnits()
          .insertBefore(
              Jimple
              .v()
              .newAssignStmt(
                  distVal,
                  Jimple
                  .v()
                  .newVirtualInvokeExpr(
                      worker,
                      habHFWorker.getMethodByName("place").makeRef(),
                      Collections.EMPTY_LIST)), stmt);
          slowBody.getUnits().remove(stmt);
        }
      }
    }

    // The first non-identity unit is now the pc load. The frame parameter, the cast and all field
    // loads therefore land before the switch runs.
    Stmt insertPoint = slowBody.getFirstNonIdentityStmt();
    // assign Local

    Local frameRefLocal = lg.generateLocal(habWFFrame.getType());
    // Parameter 1 is the ActivationFrame argument. It is cast to the concrete frame class and
    // stored in the same frame local the body already uses.
    Stmt idFrameStmt = Jimple.v().newIdentityStmt(frameRefLocal,
        Jimple.v().newParameterRef(habWFFrame.getType(), 1));
    slowBody.getUnits().insertBefore(idFrameStmt, insertPoint);
    Stmt castStmt = Jimple.v().newAssignStmt(frameLocal,
        Jimple.v().newCastExpr(frameRefLocal, frameClass.getType()));
    slowBody.getUnits().insertBefore(castStmt, insertPoint);
    // Before resuming, every local that has a same-named, same-typed field in the frame class is
    // reloaded from the frame.
    Iterator locIt = slowBody.getLocals().iterator();
    while (locIt.hasNext()) {
      Local loc = (Local) locIt.next();
      if (frameClass.declaresField(loc.getName(), loc.getType())) {
        SootField classField = frameClass.getField(loc.getName(), loc.getType());
        castStmt = Jimple.v().newAssignStmt(loc,
            Jimple.v().newInstanceFieldRef(frameLocal, classField.makeRef()));
        slowBody.getUnits().insertBefore(castStmt, insertPoint);
      }
    }

  }

  /**
   * Depth-first search of the region tree for an async node or a call to a method registered by
   * extractAsync; an empty subtree yields false. Asyncs use it to decide whether they need their
   * own frame.
   */
  protected boolean hasInnerCont(RSTNode compoundRST) {
    Iterator stmtIt = compoundRST.getSubNodes().iterator();
    while (stmtIt.hasNext()) {
      RSTNode stmtNode = (RSTNode) stmtIt.next();
      if (stmtNode.isAsyncNode())
        return true;
      if (stmtNode.isMethodNode() && methodNameMap.containsKey(stmtNode.getNodeMethod().toString()))
        return true;
      if (hasInnerCont(stmtNode))
        return true;
    }
    return false;
  }

  /**
   * Same search, restricted to calls of registered methods; nested asyncs alone do not count.
   */
  protected boolean hasInnerMethodCont(RSTNode compoundRST) {
    Iterator stmtIt = compoundRST.getSubNodes().iterator();
    while (stmtIt.hasNext()) {
      RSTNode stmtNode = (RSTNode) stmtIt.next();
      if (stmtNode.isMethodNode() && methodNameMap.containsKey(stmtNode.getNodeMethod().toString())) {
        return true;
      }
      if (hasInnerMethodCont(stmtNode))
        return true;
    }
    return false;
  }

  // local fields needed to generate stmts
  protected HashSet frameLocalSet = new HashSet();

  /**
   * Liveness helper built on a body: shouldSave(stmt, local) decides which frame-backed locals are
   * stored before a continuation point. buildFrameClass and genFastClone each replace it for the
   * body they work on.
   */
  protected HjWSTool wsTool;

  /**
   * Walks one level of the region tree, recursing into asyncs, finishes and atomic regions, and
   * returns the next free label. Each continuation point gets saves of live frame-backed locals, a
   * store of its label into pc, and a nop resume target appended to contStmtList. A nested
   * region's labels are all assigned before its own, so list order always matches label numbers.
   */
  protected int handleMethodBody(RSTNode compoundRST, SootClass frameClass, SootMethod methodClone,
      SootMethod frameConSC, JimpleBody bodyClone, Local worker, Local frameLocal, LocalGenerator lg,
      Map contMethodMap, HabAttrBox habBox, ArrayList contStmtList, int labelCount, boolean nestedFrame) {
    Iterator stmtIt = compoundRST.getSubNodes().iterator();
    while (stmtIt.hasNext()) {
      RSTNode stmtNode = (RSTNode) stmtIt.next();
      if (stmtNode.isAsyncNode()) {
        // For an async the resulting layout is: saves, pc = label, pushContinuation, then an
        // optional nested frame with its constructor and beginMethod. After that come the async
        // body, an optional endMethodFast, popAndAbortOnSteal and the resume nop. Both region
        // markers are removed.
        RegionStmt asynRegionStmt = stmtNode.getRegionStmt();
        Stmt exitStmt = asynRegionStmt.getConnect();
        // check if frame needed for async
        Local nextFrameLocal = null;
        Local localBackup;
        // An async that itself contains a continuation point gets its own frame object. That frame
        // is kept in a local that is also added as a field of the same frame class, so it can be
        // saved like any other local.
        if (hasInnerCont(stmtNode)) {
          // frame needed
          nextFrameLocal = lg.generateLocal(frameClass.getType());
          Stmt asyncFrameStmt = Jimple.v().newAssignStmt(nextFrameLocal,
              Jimple.v().newNewExpr(frameClass.getType()));
          bodyClone.getUnits().insertAfter(asyncFrameStmt, asynRegionStmt);

          SootField toField = new SootField(nextFrameLocal.getName(), nextFrameLocal.getType());
          frameClass.addField(toField);

          ArrayList asynConParams = new ArrayList();
          if (!methodClone.isStatic()) {
            asynConParams.add(bodyClone.getThisLocal());
          }
          for (int i = 1; i < methodClone.getParameterCount(); i++)
            asynConParams.add(bodyClone.getParameterLocal(i));
          Stmt asynSpecialInvoke = Jimple.v().newInvokeStmt(
              Jimple.v().newSpecialInvokeExpr(nextFrameLocal, frameConSC.makeRef(), asynConParams));
          bodyClone.getUnits().insertAfter(asynSpecialInvoke, asyncFrameStmt);

          // beginMethod and endMethodFast wrap the async body only when it contains no transformed
          // call; otherwise no begin/end pair is emitted here.
          if (!hasInnerMethodCont(stmtNode)) {
            Stmt beginInvoke = Jimple.v().newInvokeStmt(
                Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerBeginMethod.makeRef(), nextFrameLocal));
            bodyClone.getUnits().insertAfter(beginInvoke, asynSpecialInvoke);

            // insert endFast before regionExit
            asynSpecialInvoke = Jimple.v().newInvokeStmt(
                Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerEndMethodFast.makeRef(),
                    Collections.EMPTY_LIST));
            bodyClone.getUnits().insertBefore(asynSpecialInvoke, exitStmt);
          }
        }
        // During the recursive call, the nested frame replaces frameLocal and is kept in
        // frameLocalSet. Inner continuation points therefore save it into the outer frame whatever
        // shouldSave says. frameLocal is restored afterwards.
        localBackup = frameLocal;
        if (nextFrameLocal != null) {
          frameLocal = nextFrameLocal;
          frameLocalSet.add(nextFrameLocal);
        }
        labelCount = handleMethodBody(stmtNode, frameClass, methodClone, frameConSC, bodyClone, worker,
            frameLocal, lg, contMethodMap, habBox, contStmtList, labelCount, nextFrameLocal != null);
        if (nextFrameLocal != null)
          frameLocalSet.remove(nextFrameLocal);
        frameLocal = localBackup;

        Stmt lastStmt = asynRegionStmt;
        // These saves go into the enclosing frame, before the async starts.
        Iterator locIt = bodyClone.getLocals().iterator();
        while (locIt.hasNext()) {
          Local loc = (Local) locIt.next();
          if ((frameClass.declaresField(loc.getName(), loc.getType()) && wsTool.shouldSave(lastStmt, loc))
              || frameLocalSet.contains(loc)) {
            SootField fcField = frameClass.getField(loc.getName(), loc.getType());
            Stmt saveStmt = Jimple.v().newAssignStmt(
                Jimple.v().newInstanceFieldRef(frameLocal, fcField.makeRef()), loc);
            bodyClone.getUnits().insertBefore(saveStmt, lastStmt);
          }
        }
        // The recursion has already used any inner labels. If the entry is label 0 and the async
        // body holds one transformed call, that call takes pc 1 and this async takes pc 2,
        // matching the nop appended below.
        Stmt assignStmt = Jimple.v().newAssignStmt(
            Jimple.v().newInstanceFieldRef(frameLocal, habWFFramePC.makeRef()), IntConstant.v(labelCount));
        bodyClone.getUnits().insertBefore(assignStmt, lastStmt);

        Stmt invokeStmt = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerPushFrame.makeRef()));
        bodyClone.getUnits().insertBefore(invokeStmt, lastStmt);

        bodyClone.getUnits().remove(asynRegionStmt);

        lastStmt = exitStmt;
        Stmt newStmt = Jimple.v().newNopStmt();

        // popAndAbortOnSteal is placed at the end of the async body, directly before the resume
        // point.
        invokeStmt = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerPopFrameOrAbort.makeRef()));
        bodyClone.getUnits().insertBefore(invokeStmt, lastStmt);


        bodyClone.getUnits().insertBefore(newStmt, lastStmt);
        bodyClone.getUnits().remove(exitStmt);

        contStmtList.add(newStmt);
        labelCount++;
      } else if (stmtNode.isFinishNode()) {
        // Inner labels are assigned first; the finish's own label belongs to the nop inserted
        // after its stop marker.
        RegionStmt startStmt = stmtNode.getRegionStmt();

        RegionStmt stopStmt = (RegionStmt) startStmt.getConnect();

        labelCount = handleMethodBody(stmtNode, frameClass, methodClone, frameConSC, bodyClone, worker,
            frameLocal, lg, contMethodMap, habBox, contStmtList, labelCount, false);

        Stmt invokeStmt = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerStartFinish.makeRef()));
        // The start marker is replaced by startFinish. The stop marker stays until handleFastBody
        // or handleSlowBody reads its scratch label and expands it.
        bodyClone.getUnits().insertBefore(invokeStmt, startStmt);
        bodyClone.getUnits().remove(startStmt);

        Stmt newStmt = Jimple.v().newNopStmt();
        bodyClone.getUnits().insertAfter(newStmt, stopStmt);

        contStmtList.add(newStmt);
        stopStmt.setScratch(labelCount);
        labelCount++;
      } else if (stmtNode.isMethodNode()) {
        Stmt methodStmt = stmtNode.getNodeStmt();
        Stmt lastStmt = methodStmt;

        ValueBox invokeBox;
        // Only plain invoke statements and assignments of an invoke result are supported; anything
        // else throws.
        if (methodStmt instanceof InvokeStmt) {
          invokeBox = ((InvokeStmt) methodStmt).getInvokeExprBox();
        } else if (methodStmt instanceof AssignStmt) {
          invokeBox = ((AssignStmt) methodStmt).getRightOpBox();
        } else
          throw new RuntimeException("Unsupport invoke stmt: " + methodStmt.getClass().getName());

        InvokeExpr invokeExpr = (InvokeExpr) invokeBox.getValue();
        // A null result means the callee is not a transformed method, so the call is left as it is
        // and uses no label.
        invokeExpr = handleInvoke(invokeExpr, worker, contMethodMap);
        if (invokeExpr == null)
          continue;
        invokeBox.setValue(invokeExpr);

        Iterator locIt = bodyClone.getLocals().iterator();
        while (locIt.hasNext()) {
          Local loc = (Local) locIt.next();
          if (frameClass.declaresField(loc.getName(), loc.getType()) && wsTool.shouldSave(lastStmt, loc)) {
            SootField fcField = frameClass.getField(loc.getName(), loc.getType());
            Stmt saveStmt = Jimple.v().newAssignStmt(
                Jimple.v().newInstanceFieldRef(frameLocal, fcField.makeRef()), loc);
            bodyClone.getUnits().insertBefore(saveStmt, lastStmt);
          }
        }

        Stmt assignStmt = Jimple.v().newAssignStmt(
            Jimple.v().newInstanceFieldRef(frameLocal, habWFFramePC.makeRef()), IntConstant.v(labelCount));
        // pc = label is stored before the call and the resume nop is placed right after it, so
        // resuming this frame at this label continues just past the call.
        bodyClone.getUnits().insertBefore(assignStmt, lastStmt);

        Stmt newStmt = Jimple.v().newNopStmt();
        bodyClone.getUnits().insertAfter(newStmt, methodStmt);

        contStmtList.add(newStmt);
        // For an assignment, the result local must be filled on resume. addCallCont links the
        // resume nop to the call so buildSetReturn can generate that store.
        if (methodStmt instanceof AssignStmt) {
          habBox.addCallCont(newStmt, methodStmt);
        }

        labelCount++;
      } else if (stmtNode.isAtomicNode()) {
        // The superclass builds the atomic region first; its contents are then handled like any
        // other region.
        this.buildAtomicRegion(bodyClone, stmtNode, lg);
        labelCount = handleMethodBody(stmtNode, frameClass, methodClone, frameConSC, bodyClone, worker,
            frameLocal, lg, contMethodMap, habBox, contStmtList, labelCount, false);
      }
    }
    return labelCount;
  }


  /**
   * Fast-path expansion of a finish stop: saves live frame-backed locals, sets pc to the finish's
   * label, then calls stopFinishFast and falls through to the next unit. Returns the
   * stopFinishFast statement.
   */
  protected Stmt genStopFinishFast(SootClass frameClass, Stmt origStmt, Local worker, Local frameLocal,
      JimpleBody fastBody, int labelID) {
    // generateSaveStmt
    Stmt lastStmt = origStmt;
    Iterator locIt = fastBody.getLocals().iterator();
    while (locIt.hasNext()) {
      Local loc = (Local) locIt.next();
      if (frameClass.declaresField(loc.getName(), loc.getType()) && wsTool.shouldSave(lastStmt, loc)) {
        SootField fcField = frameClass.getField(loc.getName(), loc.getType());
        Stmt saveStmt = Jimple.v().newAssignStmt(
            Jimple.v().newInstanceFieldRef(frameLocal, fcField.makeRef()), loc);
        fastBody.getUnits().insertBefore(saveStmt, lastStmt);
      }
    }

    // pc is stored before stopFinishFast, so the frame records the resume point past this finish.
    Stmt assignStmt = Jimple.v().newAssignStmt(
        Jimple.v().newInstanceFieldRef(frameLocal, habWFFramePC.makeRef()), IntConstant.v(labelID));
    fastBody.getUnits().insertBefore(assignStmt, lastStmt);
    Stmt stopFinishStmt = Jimple.v().newInvokeStmt(
        Jimple.v().newVirtualInvokeExpr(worker, habWFWorkerStopFinishFast.makeRef()));
    fastBody.getUnits().insertBefore(stopFinishStmt, lastStmt);

    return stopFinishStmt;

  }

  /**
   * Slow-path expansion of a finish stop, with the same saves and pc store. stopFinishSlow's
   * boolean result then chooses: 1 continues at contStmt, anything else returns from the slow
   * clone with pc already pointing at contStmt's label. Returns contStmt.
   */
  protected Stmt genStopFinishSlow(Stmt regionStmt, Stmt contStmt, SootClass frameClass, Local frameLocal,
      Local workerLocal, LocalGenerator lg, JimpleBody slowBody, int labelID) {

    Stmt lastStmt = regionStmt;
    Iterator locIt = slowBody.getLocals().iterator();
    while (locIt.hasNext()) {
      Local loc = (Local) locIt.next();
      if (frameClass.declaresField(loc.getName(), loc.getType()) && wsTool.shouldSave(lastStmt, loc)) {
        SootField fcField = frameClass.getField(loc.getName(), loc.getType());
        Stmt saveStmt = Jimple.v().newAssignStmt(
            Jimple.v().newInstanceFieldRef(frameLocal, fcField.makeRef()), loc);
        slowBody.getUnits().insertBefore(saveStmt, lastStmt);
      }
    }
    Stmt assignStmt = Jimple.v().newAssignStmt(
        Jimple.v().newInstanceFieldRef(frameLocal, habWFFramePC.makeRef()), IntConstant.v(labelID));
    slowBody.getUnits().insertBefore(assignStmt, lastStmt);
    Local flagLocal = lg.generateLocal(BooleanType.v());
    Stmt stopFinishStmt = Jimple.v().newAssignStmt(
        flagLocal, Jimple.v().newVirtualInvokeExpr(workerLocal, habWFWorkerStopFinishSlow.makeRef()));
    slowBody.getUnits().insertBefore(stopFinishStmt, lastStmt);
    // Jimple represents booleans as ints, so true is compared with 1.
    Stmt ifStmt = Jimple.v().newIfStmt(Jimple.v().newEqExpr(flagLocal, IntConstant.v(1)), contStmt);
    slowBody.getUnits().insertBefore(ifStmt, lastStmt);
    slowBody.getUnits().insertBefore(Jimple.v().newReturnVoidStmt(), lastStmt);

    return contStmt;
  }

  /**
   * Maps a call to its fast-clone form. The target is looked up by signature string in
   * methodNameMap, then in contMethodMap, and null is returned when either lookup misses. The new
   * call keeps the invoke kind and base, targets the fast clone and passes the worker before the
   * original arguments, so a.foo(x) becomes a.foo(worker, x).
   */
  protected InvokeExpr handleInvoke(InvokeExpr origExpr, Local worker, Map contMethodMap) {
    SootMethodRef invokeRef = origExpr.getMethodRef();

    HabAttrBox methodCH = null;

    SootMethod origMethod = methodNameMap.get(invokeRef.resolve().toString());
    if (origMethod != null) {
      methodCH = (HabAttrBox) contMethodMap.get(origMethod);
    }

    if (methodCH == null) {
      // not a transformed method, leave the call unchanged
      return null;
    }

    SootMethod newMethod = methodCH.getFastClone();

    ArrayList paramList = new ArrayList();

    paramList.add(worker);
    paramList.addAll(origExpr.getArgs());

    if (origExpr instanceof InstanceInvokeExpr) {
      // The base is cast to Local; a base that is not a Local throws ClassCastException.
      Local baseLocal = (Local) ((InstanceInvokeExpr) origExpr).getBase();
      if (origExpr instanceof VirtualInvokeExpr) {
        return Jimple.v().newVirtualInvokeExpr(baseLocal, newMethod.makeRef(), paramList);
      } else if (origExpr instanceof InterfaceInvokeExpr) {
        return Jimple.v().newInterfaceInvokeExpr(baseLocal, newMethod.makeRef(), paramList);
      } else if (origExpr instanceof SpecialInvokeExpr) {
        return Jimple.v().newSpecialInvokeExpr(baseLocal, newMethod.makeRef(), paramList);
      } else
        throw new RuntimeException("Unsupport invoke: " + origExpr.getClass().getName());
    } else if (origExpr instanceof StaticInvokeExpr) {
      return Jimple.v().newStaticInvokeExpr(newMethod.makeRef(), paramList);
    }
    throw new RuntimeException("Unsupport invoke: " + origExpr.getClass().getName());
  }

  /**
   * Boxes a primitive return value with the matching valueOf call into a new local and returns
   * that assignment. Returns null for reference types, which need no boxing, and throws for any
   * other type.
   */
  protected Stmt genReturnObject(Value returnValue, LocalGenerator lg) {
    if (returnValue.getType() instanceof IntegerType) {
      Local retLocal = lg.generateLocal(this.javaLangInteger.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(integerValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof ByteType) {
      Local retLocal = lg.generateLocal(this.javaLangByte.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(byteValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof ShortType) {
      Local retLocal = lg.generateLocal(this.javaLangShort.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(shortValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof LongType) {
      Local retLocal = lg.generateLocal(this.javaLangLong.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(longValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof FloatType) {
      Local retLocal = lg.generateLocal(this.javaLangFloat.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(floatValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof DoubleType) {
      Local retLocal = lg.generateLocal(this.javaLangDouble.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(doubleValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof BooleanType) {
      Local retLocal = lg.generateLocal(this.javaLangBoolean.getType());
      return Jimple.v().newAssignStmt(retLocal,
          Jimple.v().newStaticInvokeExpr(booleanValueOf.makeRef(), returnValue));
    } else if (returnValue.getType() instanceof RefType) {
      return null;
    } else
      throw new RuntimeException("Unsupport return type: " + returnValue.getType());
  }

  /**
   * Adds setReturnResult(Object), which switches on pc. A label whose continuation follows an
   * assignment call unboxes the argument into the field backing the result local; other labels map
   * to a plain return. For contList [entry, nop after x = foo()], pc 0 returns at once, while pc 1
   * casts to Integer, calls intValue and stores into field x.
   */
  protected SootMethod buildSetReturn(SootClass frameClass, Map local2FieldMap, HabAttrBox habBox) {
    List contList = habBox.getContList();

    SootMethod setReturn = new SootMethod("setReturnResult", Arrays
        .asList(new Type[] { javaLangObject.getType() }), VoidType.v(), Modifier.PUBLIC);
    frameClass.addMethod(setReturn);

    JimpleBody body = Jimple.v().newBody(setReturn);
    setReturn.setActiveBody(body);
    LocalGenerator lg = new LocalGenerator(body);

    Local thisLocal = lg.generateLocal(frameClass.getType());
    body.getUnits().add(
        Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(frameClass.getType())));

    Local retObjLocal = lg.generateLocal(javaLangObject.getType());
    body.getUnits().add(
        Jimple.v().newIdentityStmt(retObjLocal,
            Jimple.v().newParameterRef(javaLangObject.getType(), 0)));

    ArrayList TargetStmtList = new ArrayList();
    for (int i = 0; i < contList.size(); i++) {
      Stmt contStmt = (Stmt) contList.get(i);
      Stmt callStmt = habBox.getCallCont(contStmt);
      if (callStmt != null) {
        Local retLocal = (Local) ((AssignStmt) callStmt).getLeftOp();
        SootField retField = (SootField) local2FieldMap.get(retLocal);
        // Each result local is expected to have a field; genFrameClassFields adds one for every
        // assignment call to a registered method.
        if (retField == null)
          throw new RuntimeException("Can't find corresponding frame class field for local: " + retLocal);
        Stmt targetStmt = createAssign(retLocal.getType(), lg, retObjLocal, body, thisLocal, retField);

        TargetStmtList.add(targetStmt);

        // Each unboxing block ends in its own return, so blocks never fall through into one
        // another.
        body.getUnits().add(Jimple.v().newReturnVoidStmt());
      } else {
        Stmt retStmt = Jimple.v().newReturnVoidStmt();
        body.getUnits().add(retStmt);
        TargetStmtList.add(retStmt);
      }
    }
    // Default target for pc values outside 0 to size - 1.
    Stmt defaultStmt = Jimple.v().newReturnVoidStmt();
    body.getUnits().add(defaultStmt);
    // This is the last identity statement, the parameter one; the pc load goes right after it.
    Stmt lastStmt = (Stmt) body.getUnits().getPredOf(body.getFirstNonIdentityStmt());

    Local tLocal = lg.generateLocal(IntType.v());
    Stmt asgnStmt = Jimple.v().newAssignStmt(tLocal, Jimple.v().newInstanceFieldRef(thisLocal, habWFFramePC.makeRef()));
    body.getUnits().insertAfter(asgnStmt, lastStmt);
    lastStmt = asgnStmt;

    // With no targets, the body is just the pc load and the returns, without a switch.
    if (TargetStmtList.size() == 0)
      return setReturn;

    Stmt tableSwitch = Jimple.v().newTableSwitchStmt(tLocal, 0, TargetStmtList.size() - 1, TargetStmtList,
        defaultStmt);
    body.getUnits().insertAfter(tableSwitch, lastStmt);

    return setReturn;
  }

  /**
   * Emits the unboxing block for one result field at the end of the body and returns its first
   * statement as the switch target. Only IntegerType results are handled: the Object is cast to
   * Integer, intValue is taken and written to the field; other types throw.
   */
  protected Stmt createAssign(Type localType, LocalGenerator lg, Local retObjLocal, Body body,
      Local thisLocal, SootField retField) {
    Stmt firstStmt = null;
    if (localType instanceof IntegerType) {
      Local convertedLocal = lg.generateLocal(localType);

      // create intObject
      Local intObjectLocal = lg.generateLocal(this.javaLangInteger.getType());
      Stmt castStmt = Jimple.v().newAssignStmt(intObjectLocal,
          Jimple.v().newCastExpr(retObjLocal, this.javaLangInteger.getType()));
      firstStmt = castStmt;
      body.getUnits().add(castStmt);

      Stmt assignStmt = Jimple.v().newAssignStmt(convertedLocal,
          Jimple.v().newVirtualInvokeExpr(intObjectLocal, this.integerIntValue.makeRef()));
      body.getUnits().add(assignStmt);
      assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(thisLocal, retField.makeRef()),
          convertedLocal);
      body.getUnits().add(assignStmt);
      return firstStmt;
    } else
      throw new RuntimeException("Unsupport set return result type: " + localType);
  }

  /**
   * Adds a field, named and typed like the local, for each local the frame must carry, and records
   * the mapping in both directions. A second pass adds fields for result locals of calls to
   * registered methods that the first pass skipped, such as Throwable-typed ones. Results that are
   * already mapped are left alone.
   */
  protected void genFrameClassFields(SootMethod fcmethod, SootClass frameClass, Map local2FieldMap,
      Map field2LocalMap) {
    Body methodBody = fcmethod.retrieveActiveBody();
    Iterator localIt = methodBody.getLocals().iterator();
    while (localIt.hasNext()) {
      Local loc = (Local) localIt.next();
      if (!isLocalNeededInFrame(loc))
        continue;
      // Catches the this local even when its name kept isLocalNeededInFrame from excluding it.
      if (!fcmethod.isStatic() && methodBody.getThisLocal() == loc)
        continue;
      SootField classField = new SootField(loc.getName(), loc.getType());
      frameClass.addField(classField);
      local2FieldMap.put(loc, classField);
      field2LocalMap.put(classField, loc);
    }

    Iterator stmtIt = methodBody.getUnits().iterator();
    while (stmtIt.hasNext()) {
      Stmt stmt = (Stmt) stmtIt.next();
      if (stmt instanceof AssignStmt) {
        if (stmt.containsInvokeExpr()) {
          InvokeExpr invokeExpr = stmt.getInvokeExpr();
          if (invokeExpr instanceof HjDistHere || !methodNameMap.containsKey(invokeExpr.getMethodRef().resolve().toString()))
            continue;
          Local retLocal = (Local)((AssignStmt) stmt).getLeftOp();
          if(!local2FieldMap.containsKey(retLocal)) {
            SootField classField = new SootField(retLocal.getName(), retLocal.getType());
            frameClass.addField(classField);
            local2FieldMap.put(retLocal, classField);
            field2LocalMap.put(classField, retLocal);
          }
        }
      }
    }

  }

  protected HashSet frameClassNameSet = new HashSet();

  /**
   * Entry point for one method, called after createFCMethod has filled habBox's fast clone. Fields
   * come first, so the constructor and the save/restore code can look them up. The constructor
   * comes before genFastClone, which emits calls to it. genFastClone comes before execute and
   * setReturnResult, which need the slow clone and the continuation list it leaves in habBox.
   */
  public SootClass buildFrameClass(SootMethod origMethod, Map taskMap, HabAttrBox habBox,
      Map local2FieldMap, Map field2LocalMap) {
    SootClass cl = origMethod.getDeclaringClass();
    SootMethod methodClone = habBox.getFastClone();
    // Named outer$methodframe, with underscores appended until the name is unused by earlier
    // calls; a second request for foo in class A yields A$fooframe_.
    String frameClassName = cl.getName() + "$" + origMethod.getName() + "frame";
    while (frameClassNameSet.contains(frameClassName))
      frameClassName += "_";
    frameClassNameSet.add(frameClassName);
    SootClass frameClass = new SootClass(frameClassName, methodClone.getModifiers());
    // wsTool starts on origMethod's active body, which is also the fast clone's body, so
    // handleMethodBody queries it about that body's statements.
    wsTool = new HjWSTool(origMethod.getActiveBody());

    frameClass.setOuterClass(cl);
    frameClass.setSuperclass(habWFFrame);
    Scene.v().addClass(frameClass);
    frameClass.setApplicationClass();

    genFrameClassFields(origMethod, frameClass, local2FieldMap, field2LocalMap);
    SootField frameOuterThis = null;
    if (!origMethod.isStatic()) {
      // this$0 holds the receiver for instance methods. Static methods have no such field, and
      // buildFrameConSC adds it to the class only in the instance case.
      frameOuterThis = new SootField("this$0", cl.getType());
    }

    SootMethod frameConSC = buildFrameConSC(frameClass, cl, methodClone, origMethod, frameOuterThis,
        habBox, local2FieldMap);

    habBox.setFrameCon(frameConSC);

    // gen fast and slow clones, then frame execSlow method
    genFastClone(origMethod, frameClass, frameConSC, taskMap, habBox);

    buildFrameExecSlow(frameClass, cl, methodClone, habBox.getSlowClone(), frameOuterThis);

    buildSetReturn(frameClass, local2FieldMap, habBox);

    return frameClass;
  }

  public SootMethod buildFrameConSC(SootClass frameClass, SootClass cl, SootMethod methodClone,
      SootMethod origMethod, SootField frameOuterThis, HabAttrBox habBox, Map local2FieldMap) {
    ArrayList frameConParams = new ArrayList();

    if (!origMethod.isStatic())
      frameConParams.add(0, cl.getType());
    if (!habBox.isExecMethod())
      frameConParams.addAll(origMethod.getParameterTypes());

    SootMethod frameCon = new SootMethod("<init>", frameConParams, VoidType.v(), Modifier.PUBLIC);
    frameClass.addMethod(frameCon);

    JimpleBody body = Jimple.v().newBody(frameCon);
    frameCon.setActiveBody(body);
    LocalGenerator lg = new LocalGenerator(body);

    Local thisLocal = lg.generateLocal("this", frameClass.getType());

    body.getUnits().add(
        Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(frameClass.getType())));

    // getMethodByName requires ActivationFrame to declare exactly one constructor, which is called
    // here with no arguments.
    SootMethod superConstructor = frameClass.getSuperclass().getMethodByName("<init>");
    Stmt specialInv = Jimple.v().newInvokeStmt(
        Jimple.v().newSpecialInvokeExpr(thisLocal, superConstructor.makeRef()));
    body.getUnits().add(specialInv);

    int paramOffset = 0;
    Stmt lastStmt = specialInv;
    if (!origMethod.isStatic()) {
      frameClass.addField(frameOuterThis);

      Local outerThisLocal = lg.generateLocal(cl.getType());
      Stmt identityStmt = Jimple.v().newIdentityStmt(outerThisLocal,
          Jimple.v().newParameterRef(cl.getType(), paramOffset++));
      body.getUnits().insertBefore(identityStmt, lastStmt);

      Stmt assgnStmt = Jimple.v().newAssignStmt(
          Jimple.v().newInstanceFieldRef(thisLocal, frameOuterThis.makeRef()), outerThisLocal);
      body.getUnits().insertAfter(assgnStmt, lastStmt);
    }

    if (!habBox.isExecMethod()) {
      for (int i = 0; i < origMethod.getParameterCount(); i++) {
        // Parameter i of the original sits at index i + 1, because createFCMethod shifted the
        // shared body's parameter refs to make room for the worker.
        Local paramLocal = origMethod.getActiveBody().getParameterLocal(i + 1);
        SootField paramField = (SootField) local2FieldMap.get(paramLocal);
        Local frameParamLocal = lg.generateLocal(paramLocal.getType());
        Stmt idStmt = Jimple.v().newIdentityStmt(frameParamLocal,
            Jimple.v().newParameterRef(paramLocal.getType(), paramOffset++));
        body.getUnits().insertBefore(idStmt, lastStmt);

        Stmt asgnStmt = Jimple.v().newAssignStmt(
            Jimple.v().newInstanceFieldRef(thisLocal, paramField.makeRef()), frameParamLocal);
        body.getUnits().insertAfter(asgnStmt, lastStmt);
      }
    }
    body.getUnits().add(Jimple.v().newReturnVoidStmt());
    return frameCon;
  }

  /**
   * Adds execute(Worker) to the frame, which resumes the method by calling the slow clone with the
   * worker and this frame. For an instance method the receiver is read from this$0; for a static
   * method the call is static.
   */
  public SootMethod buildFrameExecSlow(SootClass frameClass, SootClass cl, SootMethod methodClone,
      SootMethod slowClone, SootField frameOuterThis) {

    SootMethod frameExecSlow = new SootMethod("execute", Arrays
        .asList(new Type[] { habWFWorker.getType() }), VoidType.v(), Modifier.PUBLIC);
    frameClass.addMethod(frameExecSlow);

    JimpleBody body = Jimple.v().newBody(frameExecSlow);
    frameExecSlow.setActiveBody(body);
    frameExecSlow.addException(habWFFrameStolenException);
    LocalGenerator lg = new LocalGenerator(body);

    Local thisLocal = Jimple.v().newLocal("this", frameClass.getType());
    body.getLocals().add(thisLocal);

    body.getUnits().add(
        Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(frameClass.getType())));

    Local workerLocal = Jimple.v().newLocal("worker", habWFWorker.getType());
    body.getLocals().add(workerLocal);

    body.getUnits().add(
        Jimple.v().newIdentityStmt(workerLocal,
            Jimple.v().newParameterRef(habWFWorker.getType(), 0)));


    if (methodClone.isStatic()) {
      InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
          Jimple.v().newStaticInvokeExpr(slowClone.makeRef(), workerLocal, body.getThisLocal()));
      body.getUnits().add(invokeStmt);
    } else {
        Local frameLocal = lg.generateLocal(cl.getType());
        AssignStmt frameAssign = Jimple.v().newAssignStmt(frameLocal,
            Jimple.v().newInstanceFieldRef(thisLocal, frameOuterThis.makeRef()));
        body.getUnits().add(frameAssign);

        InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(frameLocal, slowClone.makeRef(), workerLocal, thisLocal));
        body.getUnits().add(invokeStmt);
    }
    body.getUnits().add(Jimple.v().newReturnVoidStmt());
    return frameExecSlow;
  }

  /**
   * Creates a local and its parameter identity statement. The statement goes right after a leading
   * this identity, or first when there is none, so each call places its statement ahead of those
   * added by earlier calls.
   */
  public Local addLocalParamRefStmt(Body body, String localName, Type localType, int paramID) {
    Local newLocal = Jimple.v().newLocal(localName, localType);
    body.getLocals().add(newLocal);

    Stmt thisStmt = null;
    if (body.getUnits().size() > 0)
      thisStmt = (Stmt) body.getUnits().getFirst();
    if (thisStmt != null && thisStmt instanceof IdentityStmt
        && ((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef) {
      body.getUnits().insertAfter(
          Jimple.v().newIdentityStmt(newLocal, Jimple.v().newParameterRef(localType, paramID)), thisStmt);
    } else {
      body.getUnits().addFirst(Jimple.v().newIdentityStmt(newLocal, Jimple.v().newParameterRef(localType, paramID)));
    }
    return newLocal;
  }

  /**
   * Shifts the first n parameter references found up by one, where n is the current parameter
   * count. The body must contain that many ParameterRef identity statements, since the loop runs
   * until it has found them all.
   */
  protected void incParamRef(SootMethod method) {
    Body body = method.getActiveBody();
    int paramCount = method.getParameterCount();
    Iterator stmtIt = body.getUnits().iterator();
    while (paramCount > 0) {
      assert(stmtIt.hasNext());
      Stmt stmt = (Stmt) stmtIt.next();
      if (stmt instanceof IdentityStmt) {
        IdentityStmt idStmt = (IdentityStmt) stmt;
        Value rightValue = idStmt.getRightOp();
        if (rightValue instanceof ParameterRef) {
          ParameterRef pRef = (ParameterRef) rightValue;
          pRef.setIndex(pRef.getIndex() + 1);
          paramCount--;
        }
      }
    }
  }

  protected void incParamRef(SootMethod method, int fromParam) {
    Body body = method.getActiveBody();
    Iterator stmtIt = body.getUnits().iterator();
    while (stmtIt.hasNext()) {
      Stmt stmt = (Stmt) stmtIt.next();
      if (stmt instanceof IdentityStmt) {
        IdentityStmt idStmt = (IdentityStmt) stmt;
        Value rightValue = idStmt.getRightOp();
        if (rightValue instanceof ParameterRef) {
          ParameterRef pRef = (ParameterRef) rightValue;
          if (pRef.getIndex() >= fromParam)
            pRef.setIndex(pRef.getIndex() + 1);
        }
      }
    }
  }

  /**
   * Names starting with $ count as generated rather than user-written locals; an empty name makes
   * charAt throw.
   */
  public boolean isUserSpecifiedLocal(Local local) {
    if (local.getName().charAt(0) == '$')
      return false;
    else
      return true;
  }

  public boolean isThisParameter(Local local) {
    if (local.getName().equals("this"))
      return true;
    return false;
  }

  /**
   * Matches only the exact type java.lang.Throwable, not its subclasses.
   */
  public boolean isThrowableObject(Local local) {
    if (local.getType().equals(soot.RefType.v("java.lang.Throwable")))
      return true;
    return false;
  }

  /**
   * Excludes the local named this, locals of exactly Throwable type, and locals whose type is the
   * Worker type, compared by reference. Every other local gets a frame field.
   */
  public boolean isLocalNeededInFrame(Local local) {
    if (this.isThisParameter(local))
      return false;
    if (this.isThrowableObject(local))
      return false;
    if (local.getType() == habWFWorker.getType())
      return false;
    return true;
  }

  /**
   * Creates the local, then adds its parameter identity through addParamRefStmt.
   */
  public Local addLocalAndParamRefStmt(Body body, String localName, Type localType, int paramNum) {
    Local newLocal = addLocal(body, localName, localType);
    addParamRefStmt(body, newLocal, localType, paramNum);
    return newLocal;
  }

  public Local addLocalAndThisRefStmt(Body body, String localName, RefType localType) {
    Local newLocal = addLocal(body, localName, localType);
    addThisRefStmt(body, newLocal, localType);
    return newLocal;
  }

  public Local addLocal(Body body, String localName, Type localType) {
    Local newLocal = Jimple.v().newLocal(localName, localType);
    body.getLocals().add(newLocal);
    return newLocal;
  }

  /**
   * Same placement as addLocalParamRefStmt: after a leading this identity, or else first.
   */
  public void addParamRefStmt(Body body, Local local, Type localType, int paramNum) {
    Stmt thisStmt = null;
    if (body.getUnits().size() > 0)
      thisStmt = (Stmt) body.getUnits().getFirst();
    if (thisStmt != null && thisStmt instanceof IdentityStmt
        && ((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef) {
      body.getUnits().insertAfter(
          Jimple.v().newIdentityStmt(local, Jimple.v().newParameterRef(localType, paramNum)), thisStmt);
    } else {
      body.getUnits().addFirst(Jimple.v().newIdentityStmt(local, Jimple.v().newParameterRef(localType, paramNum)));
    }
  }

  /**
   * Always puts the this identity at the very front of the body.
   */
  public void addThisRefStmt(Body body, Local local, RefType localType) {
    body.getUnits().addFirst(Jimple.v().newIdentityStmt(local, Jimple.v().newThisRef(localType)));
  }

}
