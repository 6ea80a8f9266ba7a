/*
 * Lowers HJ region statements in a Jimple body (async, finish, atomic, isolated and loop markers)
 * into plain Jimple that calls the HJ runtime classes. internalTransform records the body being
 * processed, may wrap the main method in a generated Activity subclass, and then hands off to
 * hjRuntimeTransform. That method walks the units with one shared iterator; each region handler
 * consumes its region's statements from it and collects runtime statements keyed by the statement
 * they must precede, statements to delete, and new traps, which are applied only after the walk.
 * Async bodies move into new Activity subclasses whose captured locals become constructor
 * parameters and fields, and those bodies are transformed recursively. The generated classes have
 * their nops stripped and are then registered with the Scene.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.ArrayType;
import soot.Body;
import soot.BodyTransformer;
import soot.BooleanType;
import soot.G;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.factory.HjClassFactory;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.HjObject;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Trap;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.EnterMonitorStmt;
import soot.jimple.ExitMonitorStmt;
import soot.jimple.Expr;
import soot.jimple.FieldRef;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.LookupSwitchStmt;
import soot.jimple.NewExpr;
import soot.jimple.NopStmt;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StmtBody;
import soot.jimple.TableSwitchStmt;
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.tagkit.EnclosingTag;
import soot.tagkit.IntegerConstantValueTag;
import soot.tagkit.SyntheticTag;
import soot.util.Chain;
import soot.util.HashChain;

public class HjRuntimeTranslator extends BodyTransformer {

  /**
   * The Singletons.Global argument is ignored; instances carry no state from it.
   */
  public HjRuntimeTranslator(Singletons.Global g) {
  }

  /**
   * Returns the one shared instance kept by HjSingletons, so extraClasses, origBody, origThisLocal
   * and innerClassCounter persist across every body this transformer sees.
   */
  public static HjRuntimeTranslator v() {
    return HjSingletons.get(HjRuntimeTranslator.class, () -> new HjRuntimeTranslator(null));
  }

  /**
   * Adds a public static final int field HJ_RUNTIME_FLAG__ whose constant value encodes the
   * targeted runtime: 1 work-sharing, 2 help-first stealing, 3 work-first stealing, 4 adaptive
   * stealing.
   */
  protected static void createHjRuntimeTargetField(SootClass c) {
    SootField runtimeField = new SootField("HJ_RUNTIME_FLAG__", IntType.v(), Modifier.PUBLIC | Modifier.STATIC
        | Modifier.FINAL);
    c.addField(runtimeField);
    int rtConstant = 0;
    if (TargetedHjRuntime.isRuntimeWorkSharing()) {
      rtConstant = 1;
    }
    // The checks run in order and each one overwrites the last, so if several runtime flags report
    // true, the latest one checked wins (for example, work-sharing and adaptive both true gives
    // 4).
    if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst()) {
      rtConstant = 2;
    }
    if (TargetedHjRuntime.isRuntimeWorkStealingWorkFirst()) {
      rtConstant = 3;
    }
    if (TargetedHjRuntime.isRuntimeWorkStealingAdaptive()) {
      rtConstant = 4;
    }
    // With assertions enabled this requires that one of the four runtimes is selected; without
    // them a 0 constant would be attached.
    assert (rtConstant != 0);
    runtimeField.addTag(new IntegerConstantValueTag(rtConstant));
  }

  /**
   * Entry point per body: resets the per-body class list, records the original body and its
   * this-local for use while async code is moved, lowers all regions, then strips nops from the
   * generated classes and registers them as application classes.
   */
  @Override
  protected void internalTransform(Body body, String phaseName, Map opts) {
    SootMethod method = body.getMethod();
    // The list is cleared for each body, so only classes generated for this body are nop-stripped
    // and added to the Scene below.
    extraClasses.clear();
    if (Util.hjVerbose()) {
      G.v().out.println("MPIR: " + body);
    }
    // Only a main method targeted at the work-sharing runtime gets the $Main wrapper class and the
    // runtime flag field on its declaring class.
    if (Util.isMainMethod(method) && TargetedHjRuntime.isRuntimeWorkSharing()) {
      SootClass c = body.getMethod().getDeclaringClass();
      createWshMainClass(body);
      createHjRuntimeTargetField(c);
    }
    // origBody and origThisLocal are read later by createRunHjTaskMethod when it rewrites field
    // and method accesses through AccessMethods; origThisLocal is assigned only for instance
    // methods.
    origBody = body;
    if (!body.getMethod().isStatic()) {
      origThisLocal = body.getThisLocal();
    }
    hjRuntimeTransform(body, phaseName, opts, null);
    // Nop labels from branch retargeting are removed only after every generated class is complete,
    // so branchMap lookups and trap bounds can still refer to them during construction.
    nopElimination(extraClasses.iterator());
    // Registration happens last, after the bodies are final; each class becomes an application
    // class so later phases process it.
    for (SootClass c : extraClasses) {
      Scene.v().addClass(c);
      c.setApplicationClass();
    }
  }

  /**
   * Classes generated while transforming the current body: activity classes, phaser list classes
   * and the $Main wrapper.
   */
  protected ArrayList<SootClass> extraClasses = new ArrayList<SootClass>();

  /**
   * The body passed to internalTransform; stays fixed during recursive transforms of generated
   * task bodies.
   */
  protected Body origBody;
  /**
   * this-local of the original method, passed to AccessMethods together with the task body's own
   * this-local so accesses through the outer this can be rewritten.
   */
  protected Local origThisLocal;

  /**
   * Removes every NopStmt from every method of the given classes; each method must already have an
   * active body, since retrieveActiveBody is called on it.
   */
  protected void nopElimination(Iterator<SootClass> classIter) {
    ArrayList<Stmt> nopsList = new ArrayList<Stmt>();
    while (classIter.hasNext()) {
      Iterator<SootMethod> methodIter = classIter.next().methodIterator();
      while (methodIter.hasNext()) {
        Body methodBody = methodIter.next().retrieveActiveBody();
        StmtBody stmtBody = (StmtBody) methodBody;
        Chain units = stmtBody.getUnits();
        Iterator stmtIt;
        Stmt stmt;
        stmtIt = units.iterator();
        // Nops are collected first and removed afterward, so the unit chain is never changed while
        // it is being iterated.
        while (stmtIt.hasNext()) {
          stmt = (Stmt) stmtIt.next();
          if (stmt instanceof NopStmt) {
            nopsList.add(stmt);
          }
        }

        Iterator<Stmt> nopsIter = nopsList.iterator();
        while (nopsIter.hasNext()) {
          methodBody.getUnits().remove(nopsIter.next());
        }
        // The list is reused across methods, so it must be emptied before the next method's scan.
        nopsList.clear();

      }
    }
  }

  /**
   * Debug aid: when verbose output is on, prints the active body of each method of the given
   * classes; otherwise it only walks the iterators.
   */
  protected void checkAll(Iterator<SootClass> classIter) {
    while (classIter.hasNext()) {
      Iterator<SootMethod> methodIter = classIter.next().methodIterator();
      while (methodIter.hasNext()) {
        SootMethod method = methodIter.next();
        if (Util.hjVerbose()) {
          G.v().out.println("Method Body: " + method.retrieveActiveBody());
        }
      }
    }
  }

  /**
   * Builds Outer$Main, an Activity subclass with a single field form holding the main method's
   * first argument. Its runHjTask loads form and calls the original static method with it,
   * isHjTaskReady always returns true, and its constructor stores the argument into form.
   */
  protected SootClass createWshMainClass(Body body) {

    SootClass bodyClass = body.getMethod().getDeclaringClass();
    SootClass mainClass = new SootClass(bodyClass.getName() + "$Main", (Modifier.PUBLIC | Modifier.STATIC));
    mainClass.setOuterClass(bodyClass);
    mainClass.setSuperclass(Scene.v().getSootClass("hj.runtime.wsh.Activity"));
    HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();
    Type formFieldType;
    SootField formField;
    Iterator typeIter = body.getMethod().getParameterTypes().iterator();
    // Only the first parameter type is used; a method with no parameters would make next() throw
    // NoSuchElementException.
    formFieldType = (Type) typeIter.next();
    formField = new SootField("form", formFieldType, (Modifier.PRIVATE | Modifier.FINAL));
    formField.addTag(new SyntheticTag());
    mainClass.addField(formField);
    JimpleBody methodBody = Jimple.v().newBody();
    SootMethod taskMethod = new SootMethod("runHjTask", Collections.EMPTY_LIST, VoidType.v(), Modifier.PUBLIC);
    methodBody.setMethod(taskMethod);
    taskMethod.setActiveBody(methodBody);
    taskMethod.setDeclaringClass(mainClass);
    mainClass.addMethod(taskMethod);
    Local thisLocal = Jimple.v().newLocal("tl", mainClass.getType());
    methodBody.getLocals().add(thisLocal);
    // The this identity statement must come first in a Jimple body, so it is added before the
    // field load.
    methodBody.getUnits().add(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(mainClass.getType())));
    Local formLocal = Jimple.v().newLocal("form", formField.getType());
    methodBody.getLocals().add(formLocal);
    FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, formField.makeRef());
    Stmt assignStmt = Jimple.v().newAssignStmt(formLocal, fieldRef);
    methodBody.getUnits().add(assignStmt);
    ArrayList mainParams = new ArrayList();
    mainParams.add(formLocal);
    // The original method is called statically with form as its only argument, which matches the
    // assumption of a single-parameter static main.
    Expr staticInvoke = Jimple.v().newStaticInvokeExpr(body.getMethod().makeRef(), mainParams);
    Stmt invokeStmt = Jimple.v().newInvokeStmt(staticInvoke);
    methodBody.getUnits().add(invokeStmt);
    methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());
    createDefaultIsHjTaskReadyMethod(mainClass);
    classParams.put(formLocal, formField);
    // classParams maps the local form to the field form, so the generated constructor takes one
    // parameter of that type and stores it into form.
    createInitMethod(mainClass, classParams);
    extraClasses.add(mainClass);
    return mainClass;

  }

  /**
   * Lowers every region in the body. Handlers advance the shared iterator past the statements they
   * consume, so the outer loop resumes after each region's exit marker. outerBranchItems is
   * non-null only for recursive calls on generated task bodies; the outermost call owns the list
   * and resolves its trap bounds at the end.
   */
  protected void hjRuntimeTransform(Body body, String phaseName, Map opts, ArrayList outerBranchItems) {
    StmtBody stmtBody = (StmtBody) body;
    Chain units = stmtBody.getUnits();
    // Maps an anchor statement to the runtime statements that must be inserted directly before it;
    // the anchors are region entry or exit markers and return statements inside atomic regions.
    HashMap<Stmt, ArrayList<Stmt>> rtStmtMap = new HashMap<Stmt, ArrayList<Stmt>>();
    ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
    ArrayList<Trap> rtTraps = new ArrayList<Trap>();
    // Flat list of groups of four: a Trap, then its begin, end and handler units. It is shared
    // down the recursion so that traps moved into nested task bodies get their bounds reset once,
    // by the outermost call.
    ArrayList branchItems;
    if (outerBranchItems != null) {
      branchItems = outerBranchItems;
    } else {
      branchItems = new ArrayList();
    }
    Iterator stmtIt = units.iterator();
    while (stmtIt.hasNext()) {
      Stmt stmt = (Stmt) stmtIt.next();
      // Only region markers are dispatched; other statements stay as they are unless a handler
      // consumes them through stmtIt.
      if (stmt instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof AsyncRegionExpr) {
          handleAsyncRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, branchItems);
        } else if (regionExpr instanceof FinishRegionExpr) {
          // Nested finish regions inside handleFinishRegion always use the non-help-first handler;
          // help-first selection happens only here and inside atomic and isolated regions.
          if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst()) {
            handleHabFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
          } else {
            handleFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
          }
        } else if (regionExpr instanceof AtomicRegionExpr) {
          handleAtomicRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems, false);
        } else if (regionExpr instanceof IsolatedRegionExpr) {
          handleIsolatedRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) stmt, removeStmts);
        }

      }
    }
    // Insertions must happen before the removals below, because each anchor is still needed as the
    // insertion point. Inserting each list entry before the anchor keeps list order, e.g. [a, b]
    // before S yields a, b, S. HashMap order across anchors does not matter since each anchor gets
    // only its own list.
    Iterator rtStmtIter = rtStmtMap.keySet().iterator();
    while (rtStmtIter.hasNext()) {
      Stmt stmt = (Stmt) rtStmtIter.next();
      ArrayList<Stmt> rtStmts = rtStmtMap.get(stmt);
      Iterator<Stmt> stmtIter = rtStmts.iterator();
      while (stmtIter.hasNext()) {
        Stmt rtStmt = stmtIter.next();
        body.getUnits().insertBefore(rtStmt, stmt);
      }
    }

    // Traps are added only after the statements they bound have been inserted into the chain.
    Iterator<Trap> trapIter = rtTraps.iterator();
    while (trapIter.hasNext()) {
      body.getTraps().add(trapIter.next());
    }

    // Region markers and statements moved into task bodies are deleted from this body last, after
    // everything that uses them as anchors has been placed.
    Iterator<Stmt> stmtIter = removeStmts.iterator();
    while (stmtIter.hasNext()) {
      body.getUnits().remove(stmtIter.next());
    }

    // Only the outermost call resets trap bounds, after all nested bodies are finished. It reads
    // four entries per group: for a group [t, b, e, h], t gets begin b, end e and handler h.
    if (outerBranchItems == null) {
      Iterator branchItemIter = branchItems.iterator();
      while (branchItemIter.hasNext()) {
        Object obj = branchItemIter.next();
        if (obj instanceof Trap) {
          Trap trap = (Trap) obj;
          trap.setBeginUnit((Unit) branchItemIter.next());
          trap.setEndUnit((Unit) branchItemIter.next());
          trap.setHandlerUnit((Unit) branchItemIter.next());
        }
      }
    }
  }

  /**
   * Captures outer locals: any value read by s that belongs to the outer body and is not yet a
   * local of the task body is added to the task body and given a val$ field in classParams, so it
   * is passed in through the constructor.
   */
  protected void checkUses(Stmt s, HashChain<Local> outerMethodLocals, HashChain<Local> methodLocals,
      HashMap<Local, SootField> classParams) {
    Value v;
    Object[] uses = s.getUseBoxes().toArray();
    for (int i = 0; i < uses.length; i++) {
      v = ((ValueBox) uses[i]).getValue();
      // A local already in the task body is skipped, so a local that was first defined inside the
      // region (see checkDefs) never gets a capture field.
      if (!methodLocals.contains(v)) {
        if (outerMethodLocals.contains(v)) {
          methodLocals.add((Local) v);
          classParams.put((Local) v, createField((Local) v));
        }
      }
    }

    return;
  }

  /**
   * A local written by s that still belongs to the outer body is moved into the task body and
   * removed from the outer body, without a field. Uses are checked before defs for the same
   * statement, so for x = x + 1 the local x is still captured by checkUses first.
   */
  protected void checkDefs(Stmt s, HashChain<Local> outerMethodLocals, HashChain<Local> methodLocals,
      HashMap<Local, SootField> classParams) {
    Value v;
    Object[] defs = s.getDefBoxes().toArray();
    for (int i = 0; i < defs.length; i++) {
      v = ((ValueBox) defs[i]).getValue();
      if (!methodLocals.contains(v)) {
        if (outerMethodLocals.contains(v)) {
          methodLocals.add((Local) v);
          // Removing it from the outer locals means later statements see it as already owned by
          // the task body.
          outerMethodLocals.remove(v);
        }
      }
    }
    return;
  }

  /**
   * Numbers generated async classes; it is never reset, so names stay unique across all bodies
   * handled by the shared instance.
   */
  protected int innerClassCounter = 0;
  public static final String JAVALANGOBJECT_CLASSNAME = "java.lang.Object";

  public static final String JAVALANGNOTIFYALL_METHODNAME = "notifyAll";

  /**
   * Replaces one async region with a generated Activity subclass. The region body becomes its
   * runHjTask, captured locals become fields set by its constructor, and the runtime statements
   * that construct and launch it go before the region marker. The order matters: runHjTask must be
   * built before the constructor so classParams holds every captured local, including the outer
   * this.
   */
  protected void handleAsyncRegion(RegionStmt asyncRegionStmt, Body body, Iterator stmtIt,
      HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts, ArrayList branchItems) {
    if (Util.hjVerbose()) {
      G.v().out.println("HjToJimple handle async region");
    }
    AsyncRegionExpr asyncRegion = (AsyncRegionExpr) asyncRegionStmt.getRegionExpr();
    ArrayList<Stmt> runtimeStmts = new ArrayList<Stmt>();
    Local retLocal = null;
    // Only an AsyncRegionStmt carries a left operand; retLocal is passed on so the launch
    // statements can assign to it.
    if (asyncRegionStmt instanceof AsyncRegionStmt) {
      retLocal = (Local) ((AsyncRegionStmt) asyncRegionStmt).getLeftOp();
    }
    SootClass bodyClass = body.getMethod().getDeclaringClass();
    // The name is the outer class name plus GenAsync$ and the counter, e.g. the first async in
    // class Foo becomes FooGenAsync$0.
    SootClass activityClass = new SootClass(bodyClass.getName() + "GenAsync$" + innerClassCounter++);
    activityClass.setOuterClass(bodyClass);
    activityClass.setSuperclass(Scene.v().getSootClass("hj.runtime.wsh.Activity"));
    HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();

    Body taskMethodBody;
    // A labelled region gets a conditional isHjTaskReady, built before runHjTask and sharing
    // classParams and stmtIt with it; otherwise isHjTaskReady always returns true.
    if (asyncRegionStmt instanceof Region1TStmt && ((Region1TStmt) asyncRegionStmt).getLabel() != null) {
      RegionStmt statusLabel = ((Region1TStmt) asyncRegionStmt).getLabel();
      ActivityClassBuilder.v().createCondIsHjTaskReadyMethod(activityClass, asyncRegionStmt, statusLabel, body, stmtIt,
              classParams, removeStmts, origThisLocal);
      taskMethodBody = createRunHjTaskMethod(activityClass, asyncRegionStmt, body, stmtIt, classParams, removeStmts,
              branchItems);
    } else {
      taskMethodBody = createRunHjTaskMethod(activityClass, asyncRegionStmt, body, stmtIt, classParams, removeStmts,
              branchItems);
      createDefaultIsHjTaskReadyMethod(activityClass);
    }
    Local outerThisLocal = null;
    if (!body.getMethod().isStatic()) {
      outerThisLocal = body.getThisLocal();
    }
    List<Value> linkedClassParams = new ArrayList<Value>();
    SootClass linkedListClass = null;
    // Phased asyncs get an extra generated class from handlePhasers, which also appends phaser
    // setup to runtimeStmts and the values to pass into linkedClassParams.
    if (asyncRegion.isPhased()) {
      linkedListClass = ActivityClassBuilder.v().handlePhasers(asyncRegion.getPhasers(), body, runtimeStmts, outerThisLocal,
              linkedClassParams, innerClassCounter);
      assert (linkedListClass != null);
      extraClasses.add(linkedListClass);
    }
    // Built after runHjTask, so the constructor's parameter list covers every entry that method
    // added to classParams.
    ActivityClassBuilder.v().createInitMethod(activityClass, classParams, linkedListClass);
    extraClasses.add(activityClass);
    ActivityClassBuilder.v().createRuntimeStmts(activityClass, linkedListClass, linkedClassParams, body, classParams,
            asyncRegion.getPlace(), retLocal, runtimeStmts);
    // The launch statements go before the async marker, and the marker itself is deleted once the
    // outer walk finishes.
    rtStmtMap.put(asyncRegionStmt, runtimeStmts);
    removeStmts.add(asyncRegionStmt);
    // The task body can itself contain regions, such as nested asyncs or finishes, so it is
    // lowered with the same branchItems list; trap bounds are reset only by the outermost call.
    hjRuntimeTransform(taskMethodBody, null, null, branchItems);
  }

  /**
   * Moves into the task body every outer trap whose begin unit lies strictly between the region
   * entry and exit, or is no longer in the outer body. For each one it records the trap, its begin
   * and end units (replaced by their nop labels when branchMap has them) and its handler in
   * branchItems.
   */
  protected void checkTraps(Body body, Body methodBody, Chain<Trap> traps, Stmt regionEntryStmt, Stmt regionExitStmt,
      HashMap<Stmt, Stmt> branchMap, ArrayList branchItems) {
    Stmt beginStmt;
    Trap trap;
    Unit unit;
    Iterator<Trap> trapsIter = traps.iterator();
    while (trapsIter.hasNext()) {
      trap = trapsIter.next();
      beginStmt = (Stmt) trap.getBeginUnit();
      if (body.getUnits().contains(beginStmt)) {
        // Chain.follows(a, b) is true when a comes after b, so this tests entry < begin < exit.
        if (body.getUnits().follows(beginStmt, regionEntryStmt) && body.getUnits().follows(regionExitStmt, beginStmt)) {
          methodBody.getTraps().add(trap);
          branchItems.add(trap);
          unit = trap.getBeginUnit();
          // A begin unit that was a branch target or a region marker is replaced by the nop label
          // placed before it in the task body; the handler unit is recorded without this mapping.
          if (branchMap.containsKey((Stmt) unit)) {
            unit = branchMap.get((Stmt) unit);
          }
          branchItems.add(unit);
          unit = trap.getEndUnit();
          if (branchMap.containsKey((Stmt) unit)) {
            unit = branchMap.get((Stmt) unit);
          }
          branchItems.add(unit);
          branchItems.add(trap.getHandlerUnit());
        }
      } else {
        // A begin unit no longer in the outer body can only have been moved out by region
        // lowering, so the trap follows it into the task body.
        methodBody.getTraps().add(trap);
        branchItems.add(trap);
        unit = trap.getBeginUnit();
        if (branchMap.containsKey((Stmt) unit)) {
          unit = branchMap.get((Stmt) unit);
        }
        branchItems.add(unit);
        unit = trap.getEndUnit();
        if (branchMap.containsKey((Stmt) unit)) {
          unit = branchMap.get((Stmt) unit);
        }
        branchItems.add(unit);
        branchItems.add(trap.getHandlerUnit());
      }
    }
    // The moved traps are removed from the outer body after the loop, so the loop's iterator over
    // body.getTraps() is not disturbed.
    Iterator<Trap> trapIter = methodBody.getTraps().iterator();
    while (trapIter.hasNext()) {
      body.getTraps().remove(trapIter.next());
    }
  }

  /**
   * Builds runHjTask from the statements between the async entry and its exit: it copies them into
   * a new body, retargets branches through nop labels, rewrites outer-this accesses, captures
   * outer locals as fields, and moves covering traps. Each moved statement is queued for removal
   * from the outer body.
   */
  protected Body createRunHjTaskMethod(SootClass activityClass, RegionStmt asyncRegionStmt, Body body, Iterator stmtIt,
      HashMap<Local, SootField> classParams, ArrayList<Stmt> removeStmts, ArrayList branchItems) {
    JimpleBody methodBody = Jimple.v().newBody();
    SootMethod taskMethod = new SootMethod("runHjTask", Collections.EMPTY_LIST, VoidType.v(), Modifier.PUBLIC);
    methodBody.setMethod(taskMethod);
    taskMethod.setActiveBody(methodBody);
    taskMethod.setDeclaringClass(activityClass);
    activityClass.addMethod(taskMethod);
    // Both this-locals are named tl; thisLocal receives the identity this, and newThisLocal,
    // created only when the original method has a this, is the replacement local handed to
    // AccessMethods.
    Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
    methodBody.getLocals().add(thisLocal);
    Local outerThisLocal = null;
    if (!body.getMethod().isStatic()) {
      outerThisLocal = body.getThisLocal();
    }
    Local newThisLocal = null;
    if (origThisLocal != null) {
      newThisLocal = Jimple.v().newLocal("tl", activityClass.getType());
      methodBody.getLocals().add(newThisLocal);
    }
    RegionExit regionExitExpr = ((AsyncRegionExpr) asyncRegionStmt.getRegionExpr()).getExit();
    // The casts assume both bodies keep their locals in HashChains.
    HashChain<Local> outerMethodLocals = (HashChain<Local>) body.getLocals();
    HashChain<Local> methodLocals = (HashChain<Local>) methodBody.getLocals();
    Stmt stmt;
    Stmt exitStmt = null;
    // Maps an original statement to the nop label that stands for it inside the task body; it is
    // used for branch targets and for nested region markers.
    HashMap<Stmt, Stmt> branchMap = new HashMap<Stmt, Stmt>();
    // Depth of nested asyncs: future returns at depth 0 belong to this async, while deeper ones
    // are left for the recursive transform of the nested region.
    int inAsync = 0;
    while (stmtIt.hasNext()) {
      stmt = (Stmt) stmtIt.next();
      Stmt newStmt = null;
      if (stmt instanceof HjAsyncRegionStmt) {
        inAsync++;
      }
      if (stmt instanceof HjRegionStmt) {
        HjRegionStmt regionStmt = (HjRegionStmt) stmt;
        String toStringVal = regionStmt.regionExprBox.getValue().toString();
        // Nested async exits are recognised by their printed form; the check runs before this
        // region's own exit is seen, so that exit may drop the counter below zero just before the
        // loop breaks.
        if (toStringVal.equals("AsyncRegion Exit")) {
          inAsync--;
        }
      }
      // A forward branch seen earlier may have made a nop for this statement; it is placed now,
      // directly before the statement, so the branch lands here.
      if (branchMap.containsKey(stmt)) {
        methodBody.getUnits().add(branchMap.get(stmt));
      }
      // This region's exit ends the copy; the exit marker is removed but not copied. Any other
      // region marker is copied with a fresh nop in front, so branches to it have a label that
      // survives the marker's later removal.
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() == regionExitExpr) {
          exitStmt = stmt;
          removeStmts.add(stmt);
          break;
        }
        Stmt nopLabel = Jimple.v().newNopStmt();
        methodBody.getUnits().add(nopLabel);

        branchMap.put(stmt, nopLabel);
      } else if (stmt instanceof GotoStmt) {
        Stmt target = (Stmt) ((GotoStmt) stmt).getTarget();
        Stmt nopLabel;
        if (branchMap.containsKey(target)) {
          ((GotoStmt) stmt).setTarget(branchMap.get(target));
        } else if (methodBody.getUnits().contains(target)) {
          nopLabel = Jimple.v().newNopStmt();
          ((GotoStmt) stmt).setTarget(nopLabel);
          methodBody.getUnits().insertBefore(nopLabel, target);
          branchMap.put(target, nopLabel);
        } else {
          nopLabel = Jimple.v().newNopStmt();
          ((GotoStmt) stmt).setTarget(nopLabel);
          branchMap.put(target, nopLabel);
        }

      } else if (stmt instanceof IfStmt) {
        Stmt target = ((IfStmt) stmt).getTarget();
        Stmt nopLabel;
        if (branchMap.containsKey(target)) {
          ((IfStmt) stmt).setTarget(branchMap.get(target));
        } else if (methodBody.getUnits().contains(target)) {
          nopLabel = Jimple.v().newNopStmt();
          ((IfStmt) stmt).setTarget(nopLabel);
          methodBody.getUnits().insertBefore(nopLabel, target);
          branchMap.put(target, nopLabel);
        } else {
          nopLabel = Jimple.v().newNopStmt();
          ((IfStmt) stmt).setTarget(nopLabel);
          branchMap.put(target, nopLabel);
        }

      } else if (stmt instanceof TableSwitchStmt) {
        // Each case target is mapped the same way, then the whole target list is replaced at once.
        Iterator<Unit> targetIter = ((TableSwitchStmt) stmt).getTargets().iterator();
        ArrayList<Unit> targetList = new ArrayList<Unit>();
        Stmt nopLabel;
        while (targetIter.hasNext()) {
          Stmt target = (Stmt) targetIter.next();
          if (branchMap.containsKey(target)) {
            targetList.add(branchMap.get(target));
          } else if (methodBody.getUnits().contains(target)) {
            nopLabel = Jimple.v().newNopStmt();
            targetList.add(nopLabel);
            methodBody.getUnits().insertBefore(nopLabel, target);
            branchMap.put(target, nopLabel);
          } else {
            nopLabel = Jimple.v().newNopStmt();
            targetList.add(nopLabel);
            branchMap.put(target, nopLabel);
          }
        }
        ((TableSwitchStmt) stmt).setTargets(targetList);
        // The default target is mapped separately with the same three cases.
        Stmt target = (Stmt) ((TableSwitchStmt) stmt).getDefaultTarget();

        if (branchMap.containsKey(target)) {
          ((TableSwitchStmt) stmt).setDefaultTarget(branchMap.get(target));
        } else if (methodBody.getUnits().contains(target)) {
          nopLabel = Jimple.v().newNopStmt();
          ((TableSwitchStmt) stmt).setDefaultTarget(nopLabel);
          methodBody.getUnits().insertBefore(nopLabel, target);
          branchMap.put(target, nopLabel);
        } else {
          nopLabel = Jimple.v().newNopStmt();
          ((TableSwitchStmt) stmt).setDefaultTarget(nopLabel);
          branchMap.put(target, nopLabel);
        }

      } else if (stmt instanceof LookupSwitchStmt) {
        // Same mapping as the table switch, with the targets set back as an array.
        Iterator<Unit> targetIter = ((LookupSwitchStmt) stmt).getTargets().iterator();
        ArrayList<Unit> targetList = new ArrayList<Unit>();
        Stmt nopLabel;
        while (targetIter.hasNext()) {
          Stmt target = (Stmt) targetIter.next();
          if (branchMap.containsKey(target)) {
            targetList.add(branchMap.get(target));
          } else if (methodBody.getUnits().contains(target)) {
            nopLabel = Jimple.v().newNopStmt();
            targetList.add(nopLabel);
            methodBody.getUnits().insertBefore(nopLabel, target);
            branchMap.put(target, nopLabel);
          } else {
            nopLabel = Jimple.v().newNopStmt();
            targetList.add(nopLabel);
            branchMap.put(target, nopLabel);
          }
        }
        ((LookupSwitchStmt) stmt).setTargets(targetList.toArray(new Unit[0]));
        Stmt target = (Stmt) ((LookupSwitchStmt) stmt).getDefaultTarget();

        if (branchMap.containsKey(target)) {
          ((LookupSwitchStmt) stmt).setDefaultTarget(branchMap.get(target));
        } else if (methodBody.getUnits().contains(target)) {
          nopLabel = Jimple.v().newNopStmt();
          ((LookupSwitchStmt) stmt).setDefaultTarget(nopLabel);
          methodBody.getUnits().insertBefore(nopLabel, target);
          branchMap.put(target, nopLabel);
        } else {
          nopLabel = Jimple.v().newNopStmt();
          ((LookupSwitchStmt) stmt).setDefaultTarget(nopLabel);
          branchMap.put(target, nopLabel);
        }

      } else if (stmt instanceof HjFutureReturn) {
        // A future return of this async becomes statements that store the result on the activity;
        // its operands are still captured or moved, and the statement itself is dropped rather
        // than copied.
        if (inAsync == 0) {
          ActivityClassBuilder.v().addSetValueStmts(activityClass, methodBody, ((HjFutureReturn) stmt).getOp(), thisLocal);
          checkUses(stmt, outerMethodLocals, methodLocals, classParams);
          checkDefs(stmt, outerMethodLocals, methodLocals, classParams);
          removeStmts.add(stmt);
          continue;
        }

      } else if (stmt instanceof InvokeStmt) {
        // AccessMethods may return a replacement for accesses that go through the outer this; null
        // means the statement is copied unchanged.
        newStmt = AccessMethods.v().checkInvoke(origBody, (InvokeStmt) stmt, origThisLocal, newThisLocal);
      } else if (stmt instanceof AssignStmt) {
        newStmt = AccessMethods.v().checkAssign(origBody, (AssignStmt) stmt, origThisLocal, newThisLocal);
      }
      if (newStmt != null) {
        // Jumps to the original statement are redirected to the replacement, so branches already
        // copied still reach it.
        stmt.redirectJumpsToThisTo(newStmt);
        methodBody.getUnits().add(newStmt);
      } else {
        methodBody.getUnits().add(stmt);
      }

      // Capture analysis runs on the original statement, whichever statement was copied.
      checkUses(stmt, outerMethodLocals, methodLocals, classParams);
      checkDefs(stmt, outerMethodLocals, methodLocals, classParams);

      // Every copied statement is queued for deletion from the outer body; hjRuntimeTransform
      // removes them after all insertions.
      removeStmts.add(stmt);
    }

    // Fields are added with deduplication by name and type; the loads below then use whatever
    // field classParams ends up holding.
    createFields(activityClass, classParams);
    Iterator localsIter = classParams.keySet().iterator();
    FieldRef fieldRef;
    Local local;
    SootField field;
    while (localsIter.hasNext()) {
      local = (Local) localsIter.next();
      field = classParams.get(local);
      // Entries added only by the readiness method are skipped here because those locals are not
      // used in runHjTask.
      if (!methodBody.getLocals().contains(local)) {
        continue;
      }
      fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
      Stmt assignStmt = Jimple.v().newAssignStmt(local, fieldRef);
      // Each field load is placed at the front, so loads end up in reverse key order, before the
      // copied code.
      methodBody.getUnits().addFirst(assignStmt);
    }
    // Added at the front after the loads so the this identity statement is first, as Jimple
    // requires.
    methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
    methodBody.getUnits().addLast(Jimple.v().newReturnVoidStmt());
    // Runs after the copy loop, when branchMap is complete and exitStmt is known.
    checkTraps(body, methodBody, body.getTraps(), asyncRegionStmt, exitStmt, branchMap, branchItems);
    SootMethod bodyMethod = body.getMethod();
    // For instance methods the outer this is always passed into the activity, even if the region
    // never reads it, so the constructor and the launch site take it as a parameter.
    if (!bodyMethod.isStatic()) {
      if (!classParams.containsKey(outerThisLocal)) {
        SootField field1 = createField(outerThisLocal);
        classParams.put(outerThisLocal, field1);

        activityClass.addField(field1);
      }
    }
    return methodBody;
  }

  /**
   * Emits launch code into runtimeStmts: p = here(), q = the place form of p, a = new activity,
   * a.<init>(captured locals), then q.runAsync(a). The constructor arguments follow classParams
   * key order; this matches the parameter order only if the map is unchanged since the constructor
   * was built.
   */
  protected ArrayList<Stmt> createRuntimeStmts(SootClass activityClass, Body body, HashMap<Local, SootField> classParams,
      ArrayList<Stmt> runtimeStmts) {
    LocalGenerator lg = new LocalGenerator(body);
    SootClass hjLPlaceClass = Scene.v().getSootClass("hj.lang.place");
    Local herePlaceLocal = lg.generateLocal(hjLPlaceClass.getType());
    Local realPlaceLocal = lg.generateLocal(hjLPlaceClass.getType());
    Stmt assignStmt = HjStmtFactory.here(herePlaceLocal);
    runtimeStmts.add(assignStmt);
    assignStmt = HjStmtFactory.asPlace(realPlaceLocal, herePlaceLocal);
    NewExpr newExpr;
    Local local;
    runtimeStmts.add(assignStmt);
    Local activityLocal = lg.generateLocal(activityClass.getType());
    newExpr = Jimple.v().newNewExpr(activityClass.getType());
    assignStmt = Jimple.v().newAssignStmt(activityLocal, newExpr);
    runtimeStmts.add(assignStmt);
    ArrayList activityTypeList = new ArrayList();
    ArrayList activityParamList = new ArrayList();
    Iterator paramIter = classParams.keySet().iterator();
    while (paramIter.hasNext()) {
      local = (Local) paramIter.next();
      activityTypeList.add(local.getType());
      activityParamList.add(local);
    }
    // The constructor reference takes the locals' types in the same order as the argument list
    // built above.
    SootMethodRef initInvoke = Scene.v().makeMethodRef(activityClass, "<init>", activityTypeList, VoidType.v(), false);
    SpecialInvokeExpr specInvokeExpr = Jimple.v().newSpecialInvokeExpr(activityLocal, initInvoke, activityParamList);
    InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(specInvokeExpr);
    runtimeStmts.add(invokeStmt);
    ArrayList runAsyncTypeList = new ArrayList();
    ArrayList runAsyncParamList = new ArrayList();
    runAsyncTypeList.add(Scene.v().getSootClass("hj.runtime.wsh.Activity").getType());
    runAsyncParamList.add(activityLocal);
    // runAsync is resolved on hj.lang.place with one Activity parameter; the lookup fails if no
    // such method exists.
    SootMethod runAsyncMethod = hjLPlaceClass.getMethod("runAsync", runAsyncTypeList, VoidType.v());
    VirtualInvokeExpr runAsyncInvoke = Jimple.v().newVirtualInvokeExpr(realPlaceLocal, runAsyncMethod.makeRef(), runAsyncParamList);
    invokeStmt = Jimple.v().newInvokeStmt(runAsyncInvoke);
    runtimeStmts.add(invokeStmt);
    return runtimeStmts;
  }

  /**
   * Adds one constructor parameter: an identity statement for parameter paramCounter goes at the
   * front, and the store into the field goes at the end.
   */
  protected void createFieldInit(SootClass activityClass, JimpleBody methodBody, SootField field, LocalGenerator lg,
      Local thisLocal, int paramCounter) {
    ParameterRef paramRef = Jimple.v().newParameterRef(field.getType(), paramCounter);
    Local tmpLocal = lg.generateLocal(field.getType());
    Stmt assignStmt = Jimple.v().newIdentityStmt(tmpLocal, paramRef);
    assignStmt.addTag(new EnclosingTag());
    // addFirst means later parameters' identity statements come before earlier ones;
    // createInitMethod then puts the this identity ahead of all of them.
    methodBody.getUnits().addFirst(assignStmt);
    FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
    assignStmt = Jimple.v().newAssignStmt(fieldRef, tmpLocal);
    methodBody.getUnits().addLast(assignStmt);
  }

  /**
   * Builds <init> taking one parameter per classParams key, in key order. For locals a and b the
   * body is: this identity, parameter 1 identity, parameter 0 identity, this.f_a = t0, this.f_b =
   * t1, Activity.<init>(), return.
   */
  protected void createInitMethod(SootClass activityClass, HashMap<Local, SootField> classParams) {
    JimpleBody methodBody = Jimple.v().newBody();
    LocalGenerator lg = new LocalGenerator(methodBody);
    Local thisLocal = lg.generateLocal(activityClass.getType());
    ArrayList typeList = new ArrayList();
    Iterator params = classParams.keySet().iterator();
    Local local;
    int paramCounter = 0;
    while (params.hasNext()) {
      local = (Local) params.next();
      Type paramType = local.getType();
      typeList.add(paramType);
      // paramCounter gives each field its parameter index and grows with the type list, so index i
      // matches typeList entry i.
      createFieldInit(activityClass, methodBody, classParams.get(local), lg, thisLocal, paramCounter++);
    }
    methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
    SootMethod initMethod = new SootMethod("<init>", typeList, VoidType.v(), Modifier.PUBLIC);
    methodBody.setMethod(initMethod);
    initMethod.setActiveBody(methodBody);
    initMethod.setDeclaringClass(activityClass);
    activityClass.addMethod(initMethod);
    // The super call is a no-argument Activity constructor appended after the field stores.
    SootMethodRef initInvoke = Scene.v().makeMethodRef(Scene.v().getSootClass("hj.runtime.wsh.Activity"), "<init>",
            Collections.EMPTY_LIST, VoidType.v(), false);
    SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(thisLocal, initInvoke, Collections.EMPTY_LIST);
    InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
    methodBody.getUnits().add(invokeStmt);
    methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());

  }

  /**
   * Creates the capture field for a local: private, final, synthetic, named val$ plus the local's
   * name, e.g. i0 becomes val$i0.
   */
  protected SootField createField(Local l) {
    SootField field = new SootField("val$" + l.getName(), l.getType(), (Modifier.PRIVATE | Modifier.FINAL));
    field.addTag(new soot.tagkit.SyntheticTag());
    return field;
  }

  /**
   * Adds every field in classParams to the class without checking for ones already present.
   */
  protected void createFields_(SootClass activityClass, HashMap<Local, SootField> classParams) {
    Iterator fields = classParams.values().iterator();
    while (fields.hasNext()) {
      activityClass.addField((SootField) fields.next());
    }
  }

  /**
   * Adds each capture field unless the class already has one with the same name and type. In that
   * case the map entry is switched to the existing field, so every later reference uses the field
   * that is actually in the class.
   */
  protected void createFields(SootClass activityClass, HashMap<Local, SootField> classParams) {
    Object[] locals = classParams.keySet().toArray();
    SootField field;
    SootField oldField;
    for (int i = 0; i < locals.length; i++) {
      field = classParams.get((Local) locals[i]);
      try {
        // SootClass.getField throws when no such field exists; that exception is the signal to add
        // the new one.
        oldField = activityClass.getField(field.getName(), field.getType());
        classParams.put((Local) locals[i], oldField);
      } catch (Exception e) {
        activityClass.addField(field);
      }
    }
  }

  /**
   * Adds isHjTaskReady, which returns true unconditionally.
   */
  protected void createDefaultIsHjTaskReadyMethod(SootClass activityClass) {

    JimpleBody statusMethodBody = Jimple.v().newBody();
    SootMethod statusMethod = new SootMethod("isHjTaskReady", Collections.EMPTY_LIST, BooleanType.v(), Modifier.PUBLIC);
    statusMethodBody.setMethod(statusMethod);
    statusMethod.setActiveBody(statusMethodBody);
    statusMethod.setDeclaringClass(activityClass);
    activityClass.addMethod(statusMethod);
    // Jimple represents booleans as ints, so the constant 1 is the true return value.
    statusMethodBody.getUnits().add(Jimple.v().newReturnStmt(IntConstant.v(1)));

  }

  /**
   * Lowers a finish region for runtimes other than help-first. It consumes statements up to the
   * matching exit, lowering nested regions on the way. ActivityClassBuilder then supplies
   * statements that go before the entry and after the exit, plus any traps.
   */
  protected void handleFinishRegion(RegionStmt finishRegionStmt, Body body, Iterator stmtIt,
      HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps, ArrayList branchItems) {
    FinishRegionExpr finishRegion = (FinishRegionExpr) finishRegionStmt.getRegionExpr();
    ArrayList<Stmt> prevRTStmts = new ArrayList<Stmt>();
    ArrayList<Stmt> succRTStmts = new ArrayList<Stmt>();
    LocalGenerator lg = new LocalGenerator(body);
    RegionExit regionExitExpr = finishRegion.getExit();
    Stmt regionExitStmt = null;
    Stmt stmt = null;
    // do-while: the first statement read is the one after the entry. If the iterator runs out
    // before the matching exit, next() throws NoSuchElementException.
    do {
      stmt = (Stmt) stmtIt.next();
      if (stmt instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof AsyncRegionExpr) {
          handleAsyncRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, branchItems);
        } else if (regionExpr instanceof FinishRegionExpr) {
          handleFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof AtomicRegionExpr) {
          handleAtomicRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems, false);
        } else if (regionExpr instanceof IsolatedRegionExpr) {
          handleIsolatedRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) stmt, removeStmts);
        }

      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != regionExitExpr));
    // The exit marker is the anchor for the closing runtime statements, which are inserted just
    // before it before it is removed.
    regionExitStmt = stmt;
    ActivityClassBuilder.v().createFinishRTStmts(prevRTStmts, succRTStmts, rtTraps, lg);
    rtStmtMap.put(finishRegionStmt, prevRTStmts);
    rtStmtMap.put(regionExitStmt, succRTStmts);
    removeStmts.add(finishRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * Help-first form of finish: before the entry it fetches the current activity, casts it to the
   * work-sharing Activity type, and calls startFinish(); before the exit it does the same with
   * stopFinish(). Nested finish regions also use this form.
   */
  protected void handleHabFinishRegion(RegionStmt finishRegionStmt, Body body, Iterator stmtIt,
      HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps, ArrayList branchItems) {
    FinishRegionExpr finishRegion = (FinishRegionExpr) finishRegionStmt.getRegionExpr();
    ArrayList<Stmt> prevRTStmts = new ArrayList<Stmt>();
    ArrayList<Stmt> succRTStmts = new ArrayList<Stmt>();
    LocalGenerator lg = new LocalGenerator(body);
    SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
    SootClass hjActivityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");
    SootMethod getActivityMethod;
    SootMethod startFinishMethod, stopFinishMethod;
    getActivityMethod = hjRTClass.getMethod("getCurrentActivity", Collections.EMPTY_LIST, HjClassFactory.hjLangActivity().getType());
    startFinishMethod = hjActivityClass.getMethod("startFinish", Collections.EMPTY_LIST, VoidType.v());
    stopFinishMethod = hjActivityClass.getMethod("stopFinish", Collections.EMPTY_LIST, VoidType.v());
    RegionExit regionExitExpr = finishRegion.getExit();
    Stmt regionExitStmt = null;
    Stmt stmt = null;
    do {
      stmt = (Stmt) stmtIt.next();
      if (stmt instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof AsyncRegionExpr) {
          handleAsyncRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, branchItems);
        } else if (regionExpr instanceof FinishRegionExpr) {
          handleHabFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof AtomicRegionExpr) {
          handleAtomicRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems, false);
        } else if (regionExpr instanceof IsolatedRegionExpr) {
          handleIsolatedRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) stmt, removeStmts);
        }

      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != regionExitExpr));
    regionExitStmt = stmt;
    // The current activity is fetched as an hj.lang activity and then converted to the
    // work-sharing Activity, because the start and stop methods are resolved on that class.
    Local langActivityLocal = lg.generateLocal(HjClassFactory.hjLangActivity().getType());
    Local activityLocal = lg.generateLocal(hjActivityClass.getType());
    Stmt langAssignStmt = HjStmtFactory.getCurrentActivity_HjLangActivity(langActivityLocal);
    prevRTStmts.add(langAssignStmt);
    Stmt assignStmt = HjStmtFactory.assignLangActivityToActivityWsh(activityLocal, langActivityLocal);
    prevRTStmts.add(assignStmt);
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, startFinishMethod.makeRef(),
            Collections.EMPTY_LIST);
    Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
    prevRTStmts.add(invokeStmt);
    // The closing sequence uses fresh locals and fetches the activity again instead of reusing the
    // ones from the opening sequence.
    langActivityLocal = lg.generateLocal(HjClassFactory.hjLangActivity().getType());
    activityLocal = lg.generateLocal(hjActivityClass.getType());
    langAssignStmt = HjStmtFactory.getCurrentActivity_HjLangActivity(langActivityLocal);
    succRTStmts.add(langAssignStmt);
    assignStmt = HjStmtFactory.assignLangActivityToActivityWsh(activityLocal, langActivityLocal);
    succRTStmts.add(assignStmt);
    virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, stopFinishMethod.makeRef(), Collections.EMPTY_LIST);
    invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
    succRTStmts.add(invokeStmt);
    rtStmtMap.put(finishRegionStmt, prevRTStmts);
    rtStmtMap.put(regionExitStmt, succRTStmts);
    removeStmts.add(finishRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * Builds the release sequence run before leaving an atomic region: take here(), call notifyAll
   * on it, exit the monitor, then jump to returnStmt if one is given. Both traps begin at startStmt,
   * the first statement of the segment; with exclusive ends, the first covers the segment up to
   * here() and the second everything up to and including the monitor exit.
   */
  protected ArrayList<Stmt> createRetStmts(Stmt startStmt, Stmt returnStmt, Local placeLocal, Stmt handler0Stmt,
      Stmt handler1Stmt, LocalGenerator lg, SootClass hjRTPlaceClass, SootClass throwableClass, SootMethod hereMethod,
      SootMethod notifyAllMethod, ArrayList<Trap> rtTraps) {
    ArrayList<Stmt> retStmts = new ArrayList<Stmt>();
    // The leading nop gives the sequence a label of its own.
    Stmt startNopLabel = Jimple.v().newNopStmt();
    retStmts.add(startNopLabel);
    Local notifyPlcLocal = lg.generateLocal(hjRTPlaceClass.getType());

    StaticInvokeExpr staticInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), Collections.EMPTY_LIST);
    Stmt assignStmt = Jimple.v().newAssignStmt(notifyPlcLocal, staticInvoke);
    retStmts.add(assignStmt);
    // The here() assignment is the exclusive end of the first trap, so the notifyAll and monitor
    // exit are outside it.
    Stmt retNopLabel1 = assignStmt;
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(notifyPlcLocal, notifyAllMethod.makeRef(),
            Collections.EMPTY_LIST);
    Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
    retStmts.add(invokeStmt);
    ExitMonitorStmt exitMonStmt = Jimple.v().newExitMonitorStmt(placeLocal);
    retStmts.add(exitMonStmt);
    Stmt retNopLabel2 = Jimple.v().newNopStmt();
    retStmts.add(retNopLabel2);
    // With no target, the sequence sits directly before a return inside the region and falls
    // through into it; for the region's normal end it jumps past the exception handlers.
    if (returnStmt != null) {
      retStmts.add(Jimple.v().newGotoStmt(returnStmt));
    }
    rtTraps.add(Jimple.v().newTrap(throwableClass, startStmt, retNopLabel1, handler0Stmt));
    rtTraps.add(Jimple.v().newTrap(throwableClass, startStmt, retNopLabel2, handler1Stmt));
    return retStmts;
  }

  /**
   * Lowers an atomic region into a monitor on the current place: p = here(); entermonitor p before
   * the entry. Each return inside the region and the normal exit get a release sequence from
   * createRetStmts, followed by two handlers. The first handler notifies and rethrows; the second
   * exits the monitor and rethrows.
   */
  protected void handleAtomicRegion(RegionStmt atomicRegionStmt, Body body, Iterator stmtIt,
      HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps, ArrayList branchItems,
      boolean isIsolated) {
    if (isIsolated)
      throw new RuntimeException("The isolation does not using place[0] lock!!");
    LocalGenerator lg = new LocalGenerator(body);
    SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
    SootClass javaObjClass = Scene.v().getSootClass(JAVALANGOBJECT_CLASSNAME);
    SootClass hjRTPlaceClass = Scene.v().getSootClass("hj.lang.place");
    SootMethod hereMethod = hjRTClass.getMethod("here", Collections.EMPTY_LIST, hjRTPlaceClass.getType());
    SootMethod notifyAllMethod = javaObjClass.getMethod(JAVALANGNOTIFYALL_METHODNAME, Collections.EMPTY_LIST, VoidType.v());
    SootClass throwableClass = Scene.v().getSootClass("java.lang.Throwable");
    ArrayList<Stmt> prevRTStmts = new ArrayList<Stmt>();
    // One place local is shared by the enter, every release sequence and the handlers, so they all
    // lock and unlock the same object.
    Local placeLocal = lg.generateLocal(hjRTPlaceClass.getType());
    InvokeExpr staticInvoke;
    SootMethod place0Method;
    if (isIsolated) {
      place0Method = hjRTClass.getMethod("place0", Collections.EMPTY_LIST, hjRTPlaceClass.getType());
      staticInvoke = Jimple.v().newStaticInvokeExpr(place0Method.makeRef(), Collections.EMPTY_LIST);
    } else {
      staticInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), Collections.EMPTY_LIST);
    }
    Stmt assignStmt = Jimple.v().newAssignStmt(placeLocal, staticInvoke);
    prevRTStmts.add(assignStmt);
    EnterMonitorStmt enterMonStmt = Jimple.v().newEnterMonitorStmt(placeLocal);
    prevRTStmts.add(enterMonStmt);
    // The acquire statements go before the region entry marker.
    rtStmtMap.put(atomicRegionStmt, prevRTStmts);
    CaughtExceptionRef exceptRef = Jimple.v().newCaughtExceptionRef();
    Local except0Local = lg.generateLocal(throwableClass.getType());
    Stmt handler0Stmt = Jimple.v().newIdentityStmt(except0Local, exceptRef);
    exceptRef = Jimple.v().newCaughtExceptionRef();
    Local except1Local = lg.generateLocal(throwableClass.getType());
    Stmt handler1Stmt = Jimple.v().newIdentityStmt(except1Local, exceptRef);
    Stmt stmt;
    // getConnect gives the matching exit marker, and the walk stops when it is reached.
    Stmt regionExitStmt = atomicRegionStmt.getConnect();
    Stmt startStmt = null;
    while (stmtIt.hasNext()) {
      stmt = (Stmt) stmtIt.next();
      // startStmt marks the first statement of the current guarded segment; a null value means a
      // new segment starts at this statement.
      if (!(startStmt instanceof Stmt)) {
        startStmt = stmt;
      }
      if (stmt == regionExitStmt)
        break;
      if (stmt instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof AsyncRegionExpr) {
          handleAsyncRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, branchItems);
        } else if (regionExpr instanceof FinishRegionExpr) {
          if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst()) {
            handleHabFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
          } else {
            handleFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
          }
        } else if (regionExpr instanceof AtomicRegionExpr) {
          handleAtomicRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems, false);
        } else if (regionExpr instanceof IsolatedRegionExpr) {
          handleIsolatedRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) stmt, removeStmts);
        }

      } else if (stmt instanceof ReturnStmt || stmt instanceof ReturnVoidStmt) {
        if (Util.hjVerbose()) {
          G.v().out.println("ADD TRAP BEGIN: " + startStmt);
        }
        // A return inside the region must release the monitor first, so the release sequence goes
        // before it and guards the segment from startStmt; the segment then restarts after the
        // return.
        ArrayList<Stmt> retStmts = createRetStmts(startStmt, null, placeLocal, handler0Stmt, handler1Stmt, lg, hjRTPlaceClass,
                throwableClass, hereMethod, notifyAllMethod, rtTraps);
        rtStmtMap.put(stmt, retStmts);
        startStmt = null;
      }
    }
    // exitLabel follows the handlers, so normal completion jumps over them.
    Stmt exitLabel = Jimple.v().newNopStmt();
    ArrayList<Stmt> succRTStmts;
    // startStmt equals the exit only when the exit comes directly after the entry or after a
    // return, which leaves no open segment to release.
    if (startStmt != regionExitStmt) {
      succRTStmts = createRetStmts(startStmt, exitLabel, placeLocal, handler0Stmt, handler1Stmt, lg, hjRTPlaceClass,
              throwableClass, hereMethod, notifyAllMethod, rtTraps);
      if (Util.hjVerbose()) {
        G.v().out.println("ADD TRAP BEGIN: " + startStmt);
      }
    } else {
      succRTStmts = new ArrayList<Stmt>();
    }
    // The list is stored before the handlers are appended; the map keeps the same list object, so
    // they are still inserted.
    rtStmtMap.put(regionExitStmt, succRTStmts);
    succRTStmts.add(handler0Stmt);
    Local throwLocal = lg.generateLocal(throwableClass.getType());
    assignStmt = Jimple.v().newAssignStmt(throwLocal, except0Local);
    succRTStmts.add(assignStmt);
    // The first trap covers only the copy of the caught exception, [copy, place = here()), and its
    // handler is handler0.
    Stmt handlerLabel0 = assignStmt;
    staticInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), Collections.EMPTY_LIST);
    assignStmt = Jimple.v().newAssignStmt(placeLocal, staticInvoke);
    succRTStmts.add(assignStmt);
    VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(placeLocal, notifyAllMethod.makeRef(),
            Collections.EMPTY_LIST);
    Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
    succRTStmts.add(invokeStmt);
    ThrowStmt throwStmt = Jimple.v().newThrowStmt(throwLocal);
    succRTStmts.add(throwStmt);
    // handlerLabel1 is the place = here() assignment in handler0, the exclusive end of the first
    // trap.
    Stmt handlerLabel1 = assignStmt;
    succRTStmts.add(handler1Stmt);
    throwLocal = lg.generateLocal(throwableClass.getType());
    assignStmt = Jimple.v().newAssignStmt(throwLocal, except1Local);
    succRTStmts.add(assignStmt);
    // handler1 releases the monitor before rethrowing, so exceptions raised during the release
    // path do not leave it held.
    succRTStmts.add(Jimple.v().newExitMonitorStmt(placeLocal));
    throwStmt = Jimple.v().newThrowStmt(throwLocal);
    succRTStmts.add(throwStmt);
    Stmt handlerLabel3 = throwStmt;
    succRTStmts.add(exitLabel);
    Trap trap = Jimple.v().newTrap(throwableClass, handlerLabel0, handlerLabel1, handler0Stmt);
    rtTraps.add(trap);
    // The second trap runs from handler0's copy up to handler1's final throw, so a failure in
    // either handler body goes to handler1 and the monitor is exited.
    trap = Jimple.v().newTrap(throwableClass, handlerLabel0, handlerLabel3, handler1Stmt);
    rtTraps.add(trap);
    // Both markers are removed after the inserted code is anchored before them.
    removeStmts.add(atomicRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * Lowers an isolated region into startIsolation before the entry and stopIsolation at the exit,
   * with a handler that stops isolation and rethrows. The startIsolation overload depends on how
   * many objects are listed.
   */
  protected void handleIsolatedRegion(RegionStmt isolatedRegionStmt, Body body, Iterator stmtIt,
      HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps, ArrayList branchItems) {
    LocalGenerator lg = new LocalGenerator(body);
    SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
    SootClass hjObjectClass = Scene.v().getSootClass("hj.lang.Object");
    SootClass throwableClass = Scene.v().getSootClass("java.lang.Throwable");
    ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
    ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
    IsolatedRegionExpr isolatedRegionExpr = (IsolatedRegionExpr) isolatedRegionStmt.getRegionExpr();
    List objectList = isolatedRegionExpr.getObjects();
    Type intArrayType = ArrayType.v(IntType.v(), 1);
    Local placeID = null, placeIDs = null;
    // No objects: the no-argument void startIsolation is called and no place id is kept.
    if (objectList == null || objectList.size() == 0) {
      SootMethod startIsolationMethod = hjRTClass.getMethod("startIsolation", Collections.EMPTY_LIST, VoidType.v());
      Stmt invokeStmt = Jimple.v().newInvokeStmt(
          Jimple.v().newStaticInvokeExpr(startIsolationMethod.makeRef(), Collections.EMPTY_LIST));
      predStmts.add(invokeStmt);
    } else if (objectList.size() == 1) {
      // One object: startIsolation(hj.lang.Object) returns an int place id, which stopIsolation
      // receives.
      ArrayList typeList = new ArrayList();
      ArrayList paramList = new ArrayList();
      typeList.add(hjObjectClass.getType());
      paramList.add(((HjObject) objectList.get(0)).getLocalValue());
      SootMethod startIsolationMethod = hjRTClass.getMethod("startIsolation", typeList, IntType.v());
      placeID = lg.generateLocal(IntType.v());
      Stmt assignStmt = Jimple.v().newAssignStmt(placeID, Jimple.v().newStaticInvokeExpr(startIsolationMethod.makeRef(), paramList));
      predStmts.add(assignStmt);
    } else if (objectList.size() == 2) {
      // Two objects: a two-argument overload returns an int[] of place ids.
      ArrayList typeList = new ArrayList();
      ArrayList paramList = new ArrayList();
      typeList.add(hjObjectClass.getType());
      typeList.add(hjObjectClass.getType());
      paramList.add(((HjObject) objectList.get(0)).getLocalValue());
      paramList.add(((HjObject) objectList.get(1)).getLocalValue());

      SootMethod startIsolationMethod = hjRTClass.getMethod("startIsolation", typeList, intArrayType);
      placeIDs = lg.generateLocal(intArrayType);
      Stmt assignStmt = Jimple.v().newAssignStmt(placeIDs,
          Jimple.v().newStaticInvokeExpr(startIsolationMethod.makeRef(), paramList));
      predStmts.add(assignStmt);
    } else {
      // Three or more objects are packed into a new hj.lang.Object[] of that size. For three
      // objects this is new hj.lang.Object[3] filled at 0, 1 and 2, passed to the array overload,
      // and predStmts then begins with the allocation.
      Type hjObjsType = ArrayType.v(hjObjectClass.getType(), 1);
      Local objsLocal = lg.generateLocal(hjObjsType);
      Stmt assignStmt = Jimple.v().newAssignStmt(objsLocal,
          Jimple.v().newNewArrayExpr(hjObjectClass.getType(), IntConstant.v(objectList.size())));
      predStmts.add(assignStmt);
      HjObject hjObj;
      Value objValue;
      for (int i = 0; i < objectList.size(); i++) {
        hjObj = (HjObject) objectList.get(i);
        objValue = hjObj.getLocalValue();
        predStmts.add(Jimple.v().newAssignStmt(Jimple.v().newArrayRef(objsLocal, IntConstant.v(i)), objValue));
      }
      ArrayList typeList = new ArrayList();
      ArrayList paramList = new ArrayList();
      typeList.add(hjObjsType);
      paramList.add(objsLocal);
      SootMethod startIsolationMethod = hjRTClass.getMethod("startIsolation", typeList, intArrayType);
      placeIDs = lg.generateLocal(intArrayType);
      assignStmt = Jimple.v().newAssignStmt(placeIDs,
          Jimple.v().newStaticInvokeExpr(startIsolationMethod.makeRef(), paramList));
      predStmts.add(assignStmt);
    }
    Stmt stmt;
    // The region body is walked up to the exit only to lower nested regions; its statements stay
    // where they are.
    Stmt regionExitStmt = isolatedRegionStmt.getConnect();
    Stmt startStmt = null;
    while (stmtIt.hasNext()) {
      stmt = (Stmt) stmtIt.next();
      if (!(startStmt instanceof Stmt)) {
        startStmt = stmt;
      }
      if (stmt == regionExitStmt)
        break;
      if (stmt instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
        if (regionExpr instanceof AsyncRegionExpr) {
          handleAsyncRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, branchItems);
        } else if (regionExpr instanceof FinishRegionExpr) {
          if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst()) {
            handleHabFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
          } else {
            handleFinishRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
          }
        } else if (regionExpr instanceof AtomicRegionExpr) {
          handleAtomicRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems, false);
        } else if (regionExpr instanceof IsolatedRegionExpr) {
          handleIsolatedRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
        } else if (regionExpr instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) stmt, removeStmts);
        }
      }
    }
    // endStmt follows the handler so the normal path can jump past it.
    Stmt endStmt = Jimple.v().newNopStmt();
    // label0 is the first start-isolation statement, so the first trap covers the region and ends
    // before the normal stop-isolation.
    Stmt label0 = predStmts.get(0);
    // createStopIsolation receives both id locals; for zero objects both are null, for one only
    // placeID is set, otherwise only placeIDs.
    Stmt label1 = ActivityClassBuilder.v().createStopIsolation(placeID, placeIDs, hjRTClass);
    succStmts.add(label1);
    succStmts.add(Jimple.v().newGotoStmt(endStmt));
    Local excpLocal = lg.generateLocal(throwableClass.getType());
    // label2 is the handler entry: it takes the caught Throwable, stops isolation and rethrows it.
    Stmt label2 = Jimple.v().newIdentityStmt(excpLocal, Jimple.v().newCaughtExceptionRef());
    succStmts.add(label2);
    Stmt label3 = ActivityClassBuilder.v().createStopIsolation(placeID, placeIDs, hjRTClass);
    succStmts.add(label3);
    Stmt label4 = Jimple.v().newThrowStmt(excpLocal);
    succStmts.add(label4);
    succStmts.add(endStmt);
    // Covers from the first pre-region statement through the region body, ending before the normal
    // stopIsolation, with label2 as handler.
    rtTraps.add(Jimple.v().newTrap(throwableClass, label0, label1, label2));
    // Covers the handler's own stopIsolation; if it throws, control re-enters label2.
    rtTraps.add(Jimple.v().newTrap(throwableClass, label3, label4, label2));
    rtStmtMap.put(isolatedRegionStmt, predStmts);
    rtStmtMap.put(regionExitStmt, succStmts);
    removeStmts.add(isolatedRegionStmt);
    removeStmts.add(regionExitStmt);
  }

  /**
   * Loop regions need no runtime code; only their entry and exit markers are removed.
   */
  protected void handleLoopRegion(RegionStmt loopRegionStmt, ArrayList<Stmt> removeStmts) {
    RegionStmt regionExitStmt;

    removeStmts.add(loopRegionStmt);

    regionExitStmt = (RegionStmt) loopRegionStmt.getConnect();
    // The connected statement must carry a RegionExit; otherwise translation stops with an Error.
    if (!(regionExitStmt.getRegionExpr() instanceof RegionExit))
      throw new Error("Can not find the exit of loop region");
    removeStmts.add(regionExitStmt);
  }
}
