package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.RSTNode;
import soot.HjToJimple.util.RSTNode_c;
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
import soot.Trap;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.ConditionExpr;
import soot.jimple.EnterMonitorStmt;
import soot.jimple.FieldRef;
import soot.jimple.IdentityStmt;
import soot.jimple.IfStmt;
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
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.JimpleLocal;
import soot.util.Chain;
import soot.util.HashChain;

/**
 * Turns RST regions into Habanero work-stealing runtime code. Async regions are extracted into
 * nested activity classes with execute and isHjTaskReady methods. Parallel methods are split into
 * a fast clone and a slow clone, plus a frame class whose pc field drives a table switch for
 * resuming.
 */
public class HabRTClassBuilder extends ActivityClassBuilder {

	/*
	 * wrappers and helpers
	 */
	// java.lang.Object class
	public SootClass javaLangObject;
	public SootClass javaLangInteger;
	public SootClass javaLangByte;
	public SootClass javaLangShort;
	public SootClass javaLangLong;
	public SootClass javaLangFloat;
	public SootClass javaLangDouble;
	public SootClass javaLangBoolean;
	// wrapper methods
	public SootMethod integerIntValue;
	public SootMethod integerValueOf;
	public SootMethod byteValueOf;
	public SootMethod shortValueOf;
	public SootMethod longValueOf;
	public SootMethod floatValueOf;
	public SootMethod doubleValueOf;
	public SootMethod booleanValueOf;
	// hj.lang.Runtime class
	public SootClass hjLangRuntime;
	// hj.lang.Runtime methods
	public SootMethod hjRuntimeAsPlace;
	public SootMethod hjRuntimeHere;

	/*
	 * Habanero
	 */
	// classes
	public SootClass habHFWorker;
	public SootClass habHFFrame;
	public SootClass habHFPlace;
	public SootClass habHFClosure;
	public SootClass habHFFinishTreeNode;
	public SootClass habHFRuntime;
	// HabFrame
	public SootClass habHFBfAsyncFrame;
	public SootClass habHFDelayedAsyncFrame;
	// exception 
	public SootClass habHFSpawnFrameStolenException;
	// methods
	public SootMethod habHFWorkerStartFinish;
	public SootMethod habHFWorkerStopFinishSlow;
	public SootMethod habHFWorkerStopFinishFast;
	public SootMethod habHFWorkerGetClosure;
	public SootMethod habHFWorkerGetCurrentFinishScope;
	public SootMethod habHFWorkerBeginMethod;
	public SootMethod habHFWorkerEndMethodSlow;
	public SootMethod habHFWorkerEndMethodSlowObject;
	public SootMethod habHFWorkerEndMethodFast;
	public SootMethod habHFWorkerPushBfAsync;
	public SootMethod habHFWorkerPushDelayedAsync;
	public SootMethod habHFRuntimeStartWorkers;
	public SootMethod habHFFrameSetFinishScope;
	public SootMethod habHFClosureGetCurrentFinishScope;
	// fields
	public SootField habHFFramePC;

	/**
	 * The runtime classes must already be in the Scene. Lookups by name expect exactly one method
	 * of that name, which is why the overloaded endMethodSlow is looked up by full subsignature.
	 */
	@SuppressWarnings("unchecked")
	public HabRTClassBuilder() {
		// initialize java.lang.Object class
		javaLangObject = Scene.v().getSootClass("java.lang.Object");
		// initialize wrappers
		javaLangInteger = Scene.v().getSootClass("java.lang.Integer");
		javaLangByte = Scene.v().getSootClass("java.lang.Byte");
		javaLangShort = Scene.v().getSootClass("java.lang.Short");
		javaLangLong = Scene.v().getSootClass("java.lang.Long");
		javaLangFloat = Scene.v().getSootClass("java.lang.Float");
		javaLangDouble = Scene.v().getSootClass("java.lang.Double");
		javaLangBoolean = Scene.v().getSootClass("java.lang.Boolean");
		integerIntValue = javaLangInteger.getMethodByName("intValue");
		integerValueOf = javaLangInteger
				.getMethod("java.lang.Integer valueOf(int)");
		byteValueOf = javaLangByte
				.getMethod("java.lang.Byte valueOf(byte)");
		shortValueOf = javaLangShort
				.getMethod("java.lang.Short valueOf(short)");
		longValueOf = javaLangLong
				.getMethod("java.lang.Long valueOf(long)");
		floatValueOf = javaLangFloat
				.getMethod("java.lang.Float valueOf(float)");
		doubleValueOf = javaLangDouble
				.getMethod("java.lang.Double valueOf(double)");
		booleanValueOf = javaLangBoolean
				.getMethod("java.lang.Boolean valueOf(boolean)");
		// initialize hj.lang.Runtime class
		hjLangRuntime = Scene.v().getSootClass("hj.lang.Runtime");

		// initialize Habanero classes
		habHFWorker = Scene.v().getSootClass("hj.runtime.wst.adaptive.Worker");
		habHFClosure = Scene.v().getSootClass("hj.runtime.wst.adaptive.Closure");
		habHFFinishTreeNode = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.FinishTreeNode");
		habHFRuntime = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.Runtime");
		habHFFrame = Scene.v()
				.getSootClass("hj.runtime.wst.adaptive.ActivationFrame");
		habHFBfAsyncFrame = Scene.v().getSootClass("hj.runtime.wst.adaptive.BfAsyncFrame");
		habHFDelayedAsyncFrame = Scene.v().getSootClass("hj.runtime.wst.adaptive.DelayedAsync");	
		habHFSpawnFrameStolenException = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.WorkerBlockedException");
		// initialize Habanero methods
		habHFWorkerStartFinish = habHFWorker.getMethodByName("startFinish");
		habHFWorkerStopFinishSlow = habHFWorker.getMethodByName("stopFinishSlow");
		habHFWorkerStopFinishFast = habHFWorker.getMethodByName("stopFinishFast");
		habHFWorkerGetCurrentFinishScope = habHFWorker.getMethodByName("getCurrentFinishScope");
		habHFWorkerGetClosure = habHFWorker.getMethodByName("getClosure");	
				
		habHFRuntimeStartWorkers = habHFRuntime.getMethodByName("startWorkers");
		habHFClosureGetCurrentFinishScope = habHFClosure.getMethodByName("getFinishScope");
		habHFWorkerBeginMethod = habHFWorker.getMethodByName("beginMethod");
		habHFWorkerEndMethodSlow = habHFWorker.getMethod("void endMethodSlow()");
		habHFWorkerEndMethodSlowObject = habHFWorker
				.getMethod("void endMethodSlow(java.lang.Object)");
		habHFWorkerEndMethodFast = habHFWorker.getMethodByName("endMethodFast");
		List typeList = Collections.<Object> singletonList(habHFBfAsyncFrame.getType());
		habHFWorkerPushBfAsync = habHFWorker.getMethod("pushBfAsync", typeList, VoidType.v());
		habHFWorkerPushDelayedAsync = habHFWorker.getMethodByName("pushDelayedAsync");
		// initialize Habanero fields
		habHFFramePC = habHFFrame.getFieldByName("pc");
	}

	private static HabRTClassBuilder habClassBuilder = null;

	/**
	 * Created on the first call and reused afterwards, so the Scene lookups in the constructor run
	 * only once.
	 */
	public static HabRTClassBuilder v() {
		if (habClassBuilder == null) {
			habClassBuilder = new HabRTClassBuilder();
		}
		return habClassBuilder;
	}

	/**
	 * Keys are SootMethod.toString() signatures. handleInvoke, hasContinuation and
	 * genFrameClassFields match against these same strings.
	 */
	public void addContMethod(SootMethod method){
		methodNameMap.put(method.toString(), method);
	}
		
	/**
	 * Static, so registrations persist across instances and across calls.
	 */
	protected static HashMap<String, SootMethod> methodNameMap = new HashMap<String, SootMethod>();
		
	// ID used for EC and AF nodes
	private static int localClassID = 0;

	/**
	 * Set per frame class by buildFrameClass and read by handleMethodBody, so it reflects the
	 * method whose frame is currently being built.
	 */
	protected HjWSTool wsTool;
	
	
	/**
	 * if the node is async, extract it in individual activity class. otherwise,
	 * the node is finish or method, which will be handled outside of this
	 * method.
	 */
	public void extractAsync(SootMethod method, SootMethod origMethod,
			RSTNode rstNode, Map contMethodMap, int classID) {
		
		// Registering the original method by its signature makes calls to it count as continuation
		// points in handleInvoke, hasContinuation and genFrameClassFields.
		methodNameMap.put(origMethod.toString(), origMethod);
		
		SootClass habFrameClass = null;
		// current method in the parameters
		SootMethod execMethod = null;
	
		// Each async becomes a new class nested in the declaring class. A labeled async
		// (Region1TStmt) extends DelayedAsync and gets its readiness test from the label; any
		// other async extends BfAsyncFrame.
		if (rstNode.isAsyncNode()) {
			// select present or create new class			
			Body body = method.retrieveActiveBody();
			SootClass declClass = method.getDeclaringClass();
			RegionStmt asyncEntryStmt = rstNode.getRegionStmt();
			
			// Names look like "Foo$3". The counter is static, so names stay unique across methods
			// and classes within one run.
			habFrameClass = new SootClass(declClass.getName() + "$"
						+ (localClassID++));
			habFrameClass.setOuterClass(declClass);
			if(asyncEntryStmt instanceof Region1TStmt){
				habFrameClass.setSuperclass(habHFDelayedAsyncFrame);		
			}
			else{
				habFrameClass.setSuperclass(habHFBfAsyncFrame);
			}
			Scene.v().addClass(habFrameClass);
			habFrameClass.setApplicationClass();
			
			HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();

			RSTNode newRSTNode = null;
			
			// isHjTaskReady must be built first. It moves the code between the entry and the label
			// out of the body, leaving only the code after the label for execute. The shared
			// classParams also makes locals captured by the readiness test into constructor
			// parameters.
			if(asyncEntryStmt instanceof Region1TStmt){
				
				buildIsHjTaskReadyMethod(habFrameClass, body, rstNode.getRegionStmt(), classParams,
						origMethod);
			
				execMethod = buildExecMethod(habFrameClass, method, rstNode
						.getRegionStmt(), body, classParams, origMethod, contMethodMap);
				
				// create a new RST node for the extracted method
				newRSTNode = new RSTNode_c();
				newRSTNode.setNodeValue(execMethod);
				newRSTNode.setSubNodes(rstNode.getSubNodes());
				Util.setRSTNode(execMethod, newRSTNode);
				
			}
			
			else{
				
				buildIsHjTaskReadyMethod(habFrameClass);
			
				execMethod = buildExecMethod(habFrameClass, method, rstNode
						.getRegionStmt(), body, classParams, origMethod, contMethodMap);
				
				// create a new RST node for the extracted method
				newRSTNode = new RSTNode_c();
				newRSTNode.setNodeValue(execMethod);
				newRSTNode.setSubNodes(rstNode.getSubNodes());
				Util.setRSTNode(execMethod, newRSTNode);
			
			}
		} else if (rstNode.isFinishNode() || rstNode.isMethodNode()) {
			// do nothing, handled outside of this method
		} else if (rstNode.isForLoopNode()) {
			// the label statement of a for loop
			if (!rstNode.isLabeledForLoopNode()) {
				throw new RuntimeException(
						"The labeled for loop node should not be here");
			}
			// remove the FOR markers
			RegionStmt regionEntryStmt = rstNode.getRegionStmt();
			Stmt regionExitStmt = regionEntryStmt.getConnect();
			Body body = method.retrieveActiveBody();
			body.getUnits().remove(regionEntryStmt);
			body.getUnits().remove(regionExitStmt);
		} else if (rstNode.isAtomicNode()) {
			// implement the atomic using Java monitor
			Body body = method.retrieveActiveBody();
			buildAtomicRegion(body, rstNode);
		} else if (rstNode.isHjOperator()) {
			// do nothing when meet a Hj operator here
		} else {
			throw new RuntimeException("Not support this type of region: "
					+ rstNode);
		}

		// for current level of local EC or AF
		if (execMethod == null) {
			execMethod = method;
		}

		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			// Each recursive call also post-increments localClassID, so class suffixes are unique
			// but can skip values.
			extractAsync(execMethod, origMethod, nodeIter.next(), contMethodMap,
					localClassID++);
		}
	}

	/**
	 * create the method of "isHjTaskReady" for async IMPORTANT NOTICE: using
	 * the parameter "body" to modify orgBody is not safe, watch out!
	 */
	protected void buildIsHjTaskReadyMethod(SootClass activityClass,
			Body body, RegionStmt asyncRegionStmt,
			HashMap<Local, SootField> classParams, SootMethod origMethod) {
		Body origBody = origMethod.retrieveActiveBody();
		Local origThisLocal = null;
		if (!origMethod.isStatic()) {
			origThisLocal = origBody.getThisLocal();
		}

		// create a new method for isHjTaskReady
		JimpleBody methodBody = Jimple.v().newBody();
		SootMethod statusMethod = new SootMethod("isHjTaskReady",
				new ArrayList(), BooleanType.v(), Modifier.PUBLIC);
		methodBody.setMethod(statusMethod);
		statusMethod.setActiveBody(methodBody);
		statusMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(statusMethod);
		// create "this" local variable
		Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
		methodBody.getLocals().add(thisLocal);
		// bind to current "this" local variable
		Local outerThisLocal = null;
		if (!body.getMethod().isStatic()) {
			outerThisLocal = body.getThisLocal();
		}

		// create a local generator for current method body
		LocalGenerator lg = new LocalGenerator(methodBody);

		// move the expression code to new method
		RegionStmt labelStmt = ((Region1TStmt) asyncRegionStmt).getLabel();
		// Chain iteration includes both ends, so this covers exactly the statements strictly
		// between the entry marker and the label, not the markers themselves.
		Iterator<Unit> unitIter = body.getUnits().iterator(
				body.getUnits().getSuccOf(asyncRegionStmt),
				body.getUnits().getPredOf(labelStmt));

		HashChain<Local> outerMethodLocals = (HashChain) body.getLocals();
		HashChain<Local> methodLocals = (HashChain) methodBody.getLocals();
		ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			// The statement object is moved, not copied. It is detached from the outer body only
			// after the loop, so this iteration is not disturbed.
			methodBody.getUnits().add(stmt);
			// insert local used by current expression
			checkUses(stmt, outerMethodLocals, methodLocals, classParams);
			checkDefs(stmt, outerMethodLocals, methodLocals, classParams);
			// remove statement from original body
			removeStmts.add(stmt);
		}

		// for the use local of the async region marker statement
		checkUses(labelStmt, outerMethodLocals, methodLocals, classParams);

		// add class fields
		Iterator fieldIter = classParams.values().iterator();
		while (fieldIter.hasNext()) {
			// buildExecMethod adds these fields again for the same class and skips the resulting
			// failures.
			activityClass.addField((SootField) fieldIter.next());
		}

		// initialize the locals with the class fields
		Iterator localsIter = classParams.keySet().iterator();
		// Each load is put at the front. The this identity added next goes in front of all of
		// them, since identity statements must come first.
		while (localsIter.hasNext()) {
			Local local = (Local) localsIter.next();
			SootField field = classParams.get(local);
			FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal,
					field.makeRef());
			Stmt assignStmt = Jimple.v().newAssignStmt(local, fieldRef);
			methodBody.getUnits().addFirst(assignStmt);
		}

		// add "this"
		methodBody.getUnits().addFirst(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(activityClass.getType())));

		// add the return statement
		Value statusValue = ((NopRegionExpr) labelStmt.getRegionExpr())
				.getNopValue();
		// Locals and int constants are returned directly. A condition is turned into 0/1: the if
		// jumps to "ret = 1" when true; otherwise "ret = 0" runs and a goto skips to the shared
		// return.
		if (statusValue instanceof Local || statusValue instanceof IntConstant) {
			Stmt retStmt = Jimple.v().newReturnStmt(statusValue);
			methodBody.getUnits().add(retStmt);
			// Jumps that targeted the label now reach the code that yields the result.
			labelStmt.redirectJumpsToThisTo(retStmt);
		} else if (statusValue instanceof ConditionExpr) {
			ConditionExpr condExpr = (ConditionExpr) statusValue;
			Local retLocal = lg.generateLocal(BooleanType.v());
			AssignStmt assignStmt = Jimple.v().newAssignStmt(retLocal,
					IntConstant.v(1));
			Stmt retStmt = Jimple.v().newReturnStmt(retLocal);
			IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, assignStmt);
			methodBody.getUnits().add(ifStmt);
			methodBody.getUnits().add(
					Jimple.v().newAssignStmt(retLocal, IntConstant.v(0)));
			methodBody.getUnits().add(Jimple.v().newGotoStmt(retStmt));
			methodBody.getUnits().add(assignStmt);
			methodBody.getUnits().add(retStmt);
			labelStmt.redirectJumpsToThisTo(ifStmt);
		} else {
			throw new RuntimeException("Unsupport status label value: "
					+ statusValue.getClass().getName());
		}

		// remove the statement from original body
		Iterator<Stmt> removeIter = removeStmts.iterator();
		// Detached only now, after the new body is complete.
		while (removeIter.hasNext()) {
			body.getUnits().getNonPatchingChain().remove(removeIter.next());
		}
	}

	/**
	 * generate implementation for atomic blocks
	 */
	protected void buildAtomicRegion(Body body, RSTNode rstNode) {
		buildAtomicRegion(body, rstNode, new LocalGenerator(body));
	}

	protected void buildAtomicRegion(Body body, RSTNode rstNode,
			LocalGenerator lg) {

		// Resulting layout: p = here(); entermonitor p; body; p = here(); p.notifyAll();
		// exitmonitor p; goto next; t := @caughtexception; exitmonitor p; throw t. The trap covers
		// the body from its first statement up to, but not including, the second here() assignment.
		RegionStmt atomicEntryStmt = rstNode.getRegionStmt();
		Stmt atomicExitStmt = atomicEntryStmt.getConnect();

		// generate the monitor object - here()
		Local placeLocal = lg.generateLocal(hjLPlaceClass.getType());
		// assign place to the placeholder assignment statement
		Stmt assignStmt = HjStmtFactory.here(placeLocal);
		// here() is placed before the entry marker so it runs before the monitor is entered.
		body.getUnits().insertBefore(assignStmt, atomicEntryStmt);

		// insert monitor enter
		EnterMonitorStmt enterMonStmt = Jimple.v()
				.newEnterMonitorStmt(placeLocal);
		body.getUnits().insertBefore(enterMonStmt, atomicEntryStmt);

		// generate try block around atomic region body
		Stmt handlerLabel0 = (Stmt) body.getUnits()
				.getSuccOf(atomicEntryStmt);

		// insert monitor exit
		assignStmt = HjStmtFactory.here(placeLocal);
		body.getUnits().insertBefore(assignStmt, atomicExitStmt);
		// Trap ends are exclusive, so the exit sequence starting here lies outside the guarded
		// range.
		Stmt handlerLabel1 = assignStmt;

		// invoke place.notifyAll()
		Stmt invokeStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newVirtualInvokeExpr(placeLocal,
						notifyAllMethod.makeRef(), Collections.EMPTY_LIST));
		body.getUnits().insertBefore(invokeStmt, atomicExitStmt);

		Stmt exitMonStmt = Jimple.v().newExitMonitorStmt(placeLocal);
		body.getUnits().insertBefore(exitMonStmt, atomicExitStmt);
		// generate a goto after the normal execution of atomic region
		Stmt gotoStmt = Jimple.v().newGotoStmt(
				(Stmt) body.getUnits().getSuccOf(atomicExitStmt));
		body.getUnits().insertBefore(gotoStmt, atomicExitStmt);

		Local throwLocal = lg.generateLocal(hjThrowableClass.getType());
		// generate an identity statement to catch the exception
		Stmt caughtStmt = Jimple.v().newIdentityStmt(throwLocal,
				Jimple.v().newCaughtExceptionRef());
		body.getUnits().insertBefore(caughtStmt, atomicExitStmt);

		Stmt handlerStmt0 = caughtStmt;

		// the handler lets go of the monitor before it rethrows
		body.getUnits().insertBefore(Jimple.v().newExitMonitorStmt(placeLocal), atomicExitStmt);

		ThrowStmt throwStmt = Jimple.v().newThrowStmt(throwLocal);
		body.getUnits().insertBefore(throwStmt, atomicExitStmt);

		gotoStmt = Jimple.v().newGotoStmt(handlerLabel1);
		body.getUnits().insertBefore(gotoStmt, atomicExitStmt);

		// add TRAP table
		Trap trap = Jimple.v().newTrap(hjThrowableClass, handlerLabel0,
				handlerLabel1, handlerStmt0);
		body.getTraps().add(trap);

		// Markers are removed last, since all inserts above are positioned relative to them.
		body.getUnits().remove(atomicEntryStmt);
		body.getUnits().remove(atomicExitStmt);

	}
	
	
	public void identityLocals(SootMethod method){
		// Appends "_" until the name is unused, so three locals named "i" become "i", "i_" and
		// "i__". Frame fields are named after locals, so distinct names keep field lookups by name
		// and type unambiguous.
		HashSet localsSet = new HashSet();
		Iterator localIt = method.getActiveBody().getLocals().iterator();
		while(localIt.hasNext()){
			Local local = (Local) localIt.next();
			while(localsSet.contains(local.getName())){
				local.setName(local.getName()+"_");
			}
			localsSet.add(local.getName());
		}
	}
	

	/**
	 * install the "execution continuation", there is no scope for sub-class nor
	 * method in the hierarchic structure of AC
	 */
	protected void installExecCon(SootClass activityClass, SootMethod initMethod,
			Local workerLocal, Local placeLocal, HashMap<Local, SootField> classParams, LocalGenerator lg,
			ArrayList<Stmt> rtStmtList) {

		// create a local for activity object
		Local activityLocal = lg.generateLocal(activityClass.getType());

		// create a new statement and insert before region entry
		Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal,
				Jimple.v().newNewExpr(activityClass.getType()));
		// Produces "a = new A; specialinvoke a.<init>(worker, captured...); worker.pushBfAsync(a)"
		// in rtStmtList, in that order.
		rtStmtList.add(assignStmt);
		ArrayList activityTypeList = new ArrayList();
		ArrayList activityParamList = new ArrayList();

		// init method call
		// the first parameter is worker
		activityTypeList.add(workerLocal.getType());
		activityParamList.add(workerLocal);
		// add other parameters
		Iterator paramIter = classParams.keySet().iterator();
		while (paramIter.hasNext()) {
			Local local = (Local) paramIter.next();
			activityTypeList.add(local.getType());
			activityParamList.add(local);
		}

		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newSpecialInvokeExpr(activityLocal,
						initMethod.makeRef(), activityParamList));
		rtStmtList.add(invokeStmt);

		// run
		invokeStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newVirtualInvokeExpr(workerLocal, habHFWorkerPushBfAsync.makeRef(), 
						activityLocal));
		rtStmtList.add(invokeStmt);

	}

	protected void installDelayExecCon(SootClass activityClass, SootMethod initMethod,
			Local workerLocal, Local placeLocal, HashMap<Local, SootField> classParams, LocalGenerator lg,
			ArrayList<Stmt> rtStmtList) {

		// create a local for activity object
		Local activityLocal = lg.generateLocal(activityClass.getType());

		// create a new statement and insert before region entry
		Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal,
				Jimple.v().newNewExpr(activityClass.getType()));
		// Same sequence as installExecCon, but the object is handed to the worker through the
		// delayed-async push.
		rtStmtList.add(assignStmt);
		ArrayList activityTypeList = new ArrayList();
		ArrayList activityParamList = new ArrayList();

		// init method call
		// the first parameter is worker
		activityTypeList.add(workerLocal.getType());
		activityParamList.add(workerLocal);
		// add other parameters
		Iterator paramIter = classParams.keySet().iterator();
		while (paramIter.hasNext()) {
			Local local = (Local) paramIter.next();
			activityTypeList.add(local.getType());
			activityParamList.add(local);
		}

		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newSpecialInvokeExpr(activityLocal,
						initMethod.makeRef(), activityParamList));
		rtStmtList.add(invokeStmt);

		// run
		invokeStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newVirtualInvokeExpr(workerLocal, habHFWorkerPushDelayedAsync.makeRef(), 
						activityLocal));
		rtStmtList.add(invokeStmt);

	}

	/**
	 * construct the init method for newly generated activity
	 */
	protected SootMethod buildInitMethod(SootClass activityClass,
			HashMap<Local, SootField> classParams, SootClass linkClass) {
		// Builds <init>(Worker, captured locals..., [link]). It stores each captured value into
		// its field, asks the worker for its current finish scope and passes that scope to the
		// superclass constructor.
		JimpleBody methodBody = Jimple.v().newBody();
		LocalGenerator lg = new LocalGenerator(methodBody);

		// add "this"
		Local thisLocal = lg.generateLocal(activityClass.getType());
		ArrayList typeList = new ArrayList();

		// Constructor parameters
		int paramCounter = 0;		
		
		// step1:add the first parameter-worker
		Local conWorkerLocal = lg.generateLocal(habHFWorker.getType());
		methodBody.getUnits().add(
				Jimple.v().newIdentityStmt(conWorkerLocal,
						Jimple.v().newParameterRef(habHFWorker.getType(),
								paramCounter++)));
		
		typeList.add(conWorkerLocal.getType());		
				
		// step2:add class fields to the parameter
		Iterator params = classParams.keySet().iterator();
		while (params.hasNext()) {
			Local local = (Local) params.next();
			typeList.add(local.getType());	
			// store parameter into class fields
			createFieldInit(activityClass, methodBody,
					classParams.get(local), lg, thisLocal, paramCounter++);
		}

		// step3:add linked list field
		Local linkedListLocal = null;
		if (linkClass != null) {
			linkedListLocal = lg.generateLocal(linkClass.getType());
			typeList.add(linkClass.getType());
			SootField field = createField(linkedListLocal);
			activityClass.addField(field);
			createFieldInit(linkedListLocal, methodBody, field, lg, thisLocal,
					paramCounter++);
		}

		// The this identity is added last with addFirst, so it precedes the parameter identities.
		methodBody.getUnits().addFirst(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(activityClass.getType())));

		SootMethod initMethod = new SootMethod("<init>", typeList,
				VoidType.v(), Modifier.PUBLIC);
		methodBody.setMethod(initMethod);
		initMethod.setActiveBody(methodBody);
		initMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(initMethod);

		// add parameter to finish expression
		ArrayList typesList = new ArrayList();
		ArrayList paramsList = new ArrayList();

		if (linkClass != null) {
			typesList.add(javaListClass.getType());
			paramsList.add(linkedListLocal);
		}

		
		//generate finishTreeNode based on worker
		Local scopeLocal = lg.generateLocal(habHFFinishTreeNode.getType());
		Stmt scopeStmt = Jimple.v().newAssignStmt(
				scopeLocal,
				Jimple.v().newVirtualInvokeExpr(conWorkerLocal, habHFWorkerGetCurrentFinishScope.makeRef())
					);

		typesList = new ArrayList();
		paramsList = new ArrayList();
		typesList.add(scopeLocal.getType());
		paramsList.add(scopeLocal);
		
		SootMethod superInitMethod = null;
		// The super constructor must match the superclass chosen in extractAsync; both variants
		// take the finish scope.
		if(activityClass.getSuperclass() == habHFDelayedAsyncFrame){
			// invoke super method
			superInitMethod = habHFDelayedAsyncFrame.getMethod("<init>", typesList, VoidType.v());
		}
		else{
			superInitMethod = habHFBfAsyncFrame.getMethod("<init>", typesList, VoidType.v());
		}
		
		Stmt invokeStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newSpecialInvokeExpr(methodBody.getThisLocal(),
						superInitMethod.makeRef(), paramsList));

		// insert the finish scope after "this" and return method
		methodBody.getUnits().add(scopeStmt);
		methodBody.getUnits().add(invokeStmt);
		methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());

		return initMethod;
	}

	/**
	 * Get AsyncAt expression from label region stmt, create a run() method for
	 * the Activity using these info
	 * 
	 */
	protected SootMethod buildExecMethod(SootClass activityClass,
			SootMethod curMethod, RegionStmt asyncRegionStmt, Body body,
			HashMap<Local, SootField> classParams, SootMethod origMethod,
			Map contMethodMap) {
		Body origBody = origMethod.retrieveActiveBody();
		Local origThisLocal = null;
		if (!origMethod.isStatic()) {
			origThisLocal = origBody.getThisLocal();
		}

		// The enclosing method must already have a worker local registered in contMethodMap, by
		// createFCMethod or by an earlier extraction (see the end of this method). The new
		// activity is created with that worker.
		HabAttrBox habBox = (HabAttrBox) contMethodMap.get(curMethod);
		Local workerLocal = habBox.getFCWorker();
		if(workerLocal == null)
			throw new Error("xxx " + curMethod);
		// create a new method for run
		JimpleBody methodBody = Jimple.v().newBody();
				ArrayList paramList = new ArrayList();
				paramList.add(habHFWorker.getType());
						// execute(Worker) receives the worker that runs the task; code inside uses
						// that worker, not the spawner's.
						SootMethod execMethod = new SootMethod("execute", paramList, 
						VoidType.v(), Modifier.PUBLIC);
		execMethod.addException(habHFSpawnFrameStolenException);
		methodBody.setMethod(execMethod);
		execMethod.setActiveBody(methodBody);
		execMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(execMethod);
		// create "this" local variable
		Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
		methodBody.getLocals().add(thisLocal);
		// bind to current "this" local variable
		Local outerThisLocal = null;
		if (!body.getMethod().isStatic()) {
			outerThisLocal = body.getThisLocal();
		}

		// The "$" prefix marks the local as generated, and Worker-typed locals never get frame
		// fields.
		Local fcWorkerLocal = addLocal(methodBody, "$worker",
				habHFWorker.getType());

		// move the expression code to new method
		Iterator<Unit> unitIter;
		ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
		Stmt regionExitStmt = asyncRegionStmt.getConnect();
		// For a labeled async, the readiness code up to the label was already moved out by
		// buildIsHjTaskReadyMethod. Only the code after the label is taken here, and the label is
		// removed along with the markers.
		if(asyncRegionStmt instanceof Region1TStmt){
			RegionStmt labelStmt = ((Region1TStmt) asyncRegionStmt).getLabel();
			unitIter = body.getUnits().iterator(
					body.getUnits().getSuccOf(labelStmt),
					body.getUnits().getPredOf(regionExitStmt));
			removeStmts.add(labelStmt);
		}
		else{
			unitIter = body.getUnits().iterator(
					body.getUnits().getSuccOf(asyncRegionStmt),
					body.getUnits().getPredOf(regionExitStmt));
		}
		

		HashChain<Local> outerMethodLocals = (HashChain) body.getLocals();
		HashChain<Local> methodLocals = (HashChain) methodBody.getLocals();
		removeStmts.add(asyncRegionStmt);
		removeStmts.add(regionExitStmt);
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			Stmt newStmt = null;
			if(newStmt != null){
				//move the jump to create new label
				stmt.redirectJumpsToThisTo(newStmt);
				methodBody.getUnits().add(newStmt);
			}
			else if (stmt instanceof AssignStmt
					&& ((AssignStmt) stmt).getRightOp() instanceof HjOperator) {
				// Hj operator assignments are rewritten to read the place from execute's worker
				// parameter.
				Value retValue = ((AssignStmt) stmt).getLeftOp();
				methodBody.getUnits().add(
						Jimple.v().newAssignStmt(
								retValue,
								Jimple.v().newVirtualInvokeExpr(
										// the worker parameter of execute
										fcWorkerLocal,
										
										habHFWorker.getMethodByName("place").makeRef(),
										Collections.EMPTY_LIST)));
			} else {
				methodBody.getUnits().add(stmt);
			}
			
			// insert local used by current expression
			checkUses(stmt, outerMethodLocals, methodLocals, classParams);
			checkDefs(stmt, outerMethodLocals, methodLocals, classParams);

			// remove statement from original body
			removeStmts.add(stmt);
		}

		// add class fields
		Iterator fieldIter = classParams.values().iterator();
		while (fieldIter.hasNext()) {
			// Fields that buildIsHjTaskReadyMethod added for this class already exist; addField
			// fails on those, and the catch skips them.
			try {
				activityClass.addField((SootField) fieldIter.next());
			} catch (Exception e) {
				// the "this" field may already exist, need to do better check
				// here
			}
		}

		// initialize the locals with the class fields
		Iterator localsIter = classParams.keySet().iterator();
		while (localsIter.hasNext()) {
			Local local = (Local) localsIter.next();
			SootField field = classParams.get(local);		
			// Only captured locals that the extracted code actually uses are loaded. Others are
			// constructor parameters and fields only.
			if (!methodBody.getLocals().contains(local))
				continue;
			FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal,
					field.makeRef());
			Stmt assignStmt = Jimple.v().newAssignStmt(local, fieldRef);
			methodBody.getUnits().addFirst(assignStmt);
		}

		// outer this
		if (!origMethod.isStatic()) {
			// The outer this is added after the loads but before buildInitMethod and
			// installExecCon. It therefore becomes a constructor argument and a field without
			// being loaded in execute.
			if (!classParams.containsKey(outerThisLocal)) {
				SootField field = createField(outerThisLocal);
				classParams.put(outerThisLocal, field);
				activityClass.addField(field);
			}
		}

		// generate init method for the activity class
		SootMethod initMethod = buildInitMethod(activityClass, classParams, null);

		// build executeLocal statement sequence
		ArrayList<Stmt> rtStmtList = new ArrayList<Stmt>();
		// The generator works on the outer body, because the new activity local belongs to the
		// spawning method.
		LocalGenerator lg = new LocalGenerator(body);
		((AsyncRegionExpr) asyncRegionStmt.getRegionExpr()).getPlace();
		Local placeLocal = null;
		
		// An activity class that extends the delayed-async frame goes through the delayed push.
		if (activityClass.getSuperclass() == habHFDelayedAsyncFrame)
			installDelayExecCon(activityClass, initMethod, workerLocal, placeLocal, classParams, lg, rtStmtList);
		else
			installExecCon(activityClass, initMethod, workerLocal, placeLocal, classParams, lg, rtStmtList);

		
		// insert current AT statements into exit marker stmt around current
		// async region
		Iterator<Stmt> stmtIter = rtStmtList.iterator();
		// Inserted one after another behind the exit marker, preserving list order.
		Stmt tempLabel = regionExitStmt;
		while (stmtIter.hasNext()) {
			Stmt stmt = stmtIter.next();
			body.getUnits().insertAfter(stmt, tempLabel);
			tempLabel = stmt;
		}
		
		// the first parameter is the worker
		methodBody.getUnits().addFirst(
				Jimple.v().newIdentityStmt(fcWorkerLocal,
						Jimple.v().newParameterRef(habHFWorker.getType(), 0)));		
		// add "this"
		methodBody.getUnits().addFirst(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(activityClass.getType())));

		//always return void
		Stmt retStmt = Jimple.v().newReturnVoidStmt();
		methodBody.getUnits().addLast(retStmt);
		// Jumps to the entry marker now reach the activity creation. Jumps inside the extracted
		// code that targeted the exit marker now reach the return.
		asyncRegionStmt.redirectJumpsToThisTo(rtStmtList.get(0));
		regionExitStmt.redirectJumpsToThisTo(retStmt);

		// move traps for the extracted content
		checkTraps(body, methodBody, body.getTraps(), asyncRegionStmt,
				regionExitStmt);

		// Registering execute with its worker lets nested asyncs, extracted from execute by the
		// recursion in extractAsync, find a worker in the lookup at the top of this method.
		HabAttrBox newHabBox = new HabAttrBox(true);
		newHabBox.setFastClone(execMethod);
		newHabBox.setFCWorker(fcWorkerLocal);
		contMethodMap.put(execMethod, newHabBox);
		// remove the statement from original body
		Iterator<Stmt> removeIter = removeStmts.iterator();
		while (removeIter.hasNext()) {
			body.getUnits().getNonPatchingChain().remove(removeIter.next());
		}

		return execMethod;
	}

	/**
	 * check if the extracted method is in the original method's trap table
	 * 
	 * @param body
	 * @param methodBody
	 * @param traps
	 * @param regionEntryStmt
	 * @param regionExitStmt
	 */
	protected void checkTraps(Body body, Body methodBody, Chain<Trap> traps,
			Stmt regionEntryStmt, Stmt regionExitStmt) {
		// A trap moves to the extracted body if its begin unit is no longer in the outer body or
		// lies strictly between the region markers; every other trap stays.
		Iterator<Trap> trapsIter = traps.iterator();
		while (trapsIter.hasNext()) {
			Trap trap = trapsIter.next();
			Stmt beginStmt = (Stmt) trap.getBeginUnit();
			if (!body.getUnits().contains(beginStmt)) {
				// should be removed from original body
				methodBody.getTraps().add(trap);
			} else if (body.getUnits().follows(beginStmt, regionEntryStmt)
					&& body.getUnits().follows(regionExitStmt, beginStmt)) {
				// should be removed from original body
				methodBody.getTraps().add(trap);
			} else {
				// should be left in original body
			}
		}
		// remove the trap from original body
		Iterator<Trap> trapIter = methodBody.getTraps().iterator();
		// Removal is a separate pass, so the outer trap chain is not changed while it is being
		// iterated.
		while (trapIter.hasNext()) {
			body.getTraps().remove(trapIter.next());
		}
	}

	@Override
	protected void checkUses(Stmt s, HashChain<Local> outerMethodLocals,
			HashChain<Local> methodLocals, HashMap<Local, SootField> classParams) {
		// An outer local first seen here as a use joins the new method and gets one field, through
		// which its value is passed in. Later uses reuse that field, and the local stays in the
		// outer locals.
		Object[] uses = s.getUseBoxes().toArray();
		for (int i = 0; i < uses.length; i++) {
			Value value = ((ValueBox) uses[i]).getValue();
			if (value instanceof Local) {
				Local local = (Local) value;
				if (!methodLocals.contains(local)
						&& outerMethodLocals.contains(local)) {
					methodLocals.add(local);
					// check if the local is a class parameter
					if (!classParams.containsKey(local)) {
						classParams.put(local, createField(local));
					}
				}
			}
		}
	}

	@Override
	protected void checkDefs(Stmt s, HashChain<Local> outerMethodLocals,
			HashChain<Local> methodLocals, HashMap<Local, SootField> classParams) {
		// An outer local first seen here as a definition moves out of the outer locals into the
		// new method. It gets no field, so no value is passed in.
		Object[] defs = s.getDefBoxes().toArray();
		for (int i = 0; i < defs.length; i++) {
			Value value = ((ValueBox) defs[i]).getValue();
			if (value instanceof Local) {
				Local local = (Local) value;
				if (!methodLocals.contains(local)
						&& outerMethodLocals.contains(local)) {
					// add to method locals
					methodLocals.add(local);
					// remove from outer
					outerMethodLocals.remove(local);
					// not need to add class parameter
				}
			}
		}
	}

	/**
	 * create the wrapped method for habanero code
	 * 
	 * @param method
	 * @param habBox
	 * @return
	 */
	public SootMethod createFCMethod(SootMethod method, HabAttrBox habBox) {
		// create new method and return
		SootMethod fcMethod = new SootMethod(method.getName(),
				method.getParameterTypes(), method.getReturnType(), method
						.getModifiers());

		// move body to the new method
		fcMethod.setActiveBody(method.retrieveActiveBody());
		// The fast clone takes over the original body and keeps its name; the extra leading Worker
		// parameter makes it a separate overload. Parameter identities then shift by one
		// (@parameter0 becomes @parameter1) to free slot 0 for the worker. The shift count comes
		// from fcMethod's original parameter list, which is replaced only further down.
		Util.setRSTNode(fcMethod, Util.getRSTNode(method));
		// add exceptions
		fcMethod.addExceptionIfAbsent(habHFSpawnFrameStolenException);

		// increase all parameter ref number
		incParamRef(fcMethod);

		// add worker local
		// add worker parameter in fs method
		Local fcWorkerLocal = new JimpleLocal("$worker",
				habHFWorker.getType());
		// Added through the original method, but the body is the same object now used by the fast
		// clone.
		method.retrieveActiveBody().getLocals().add(fcWorkerLocal);
		habBox.setFCWorker(fcWorkerLocal);
		
		// add the worker as the first parameter
		List params = new ArrayList(method.getParameterTypes()
				.size() + 1);
		params.add(0, habHFWorker.getType());
		params.addAll(method.getParameterTypes());
		fcMethod.setParameterTypes(params);

		// insert parameter ref statement
		Stmt identityStmt = Jimple.v().newIdentityStmt(fcWorkerLocal,
				Jimple.v().newParameterRef(habHFWorker.getType(), 0));
		JimpleBody methodBody = (JimpleBody) method.retrieveActiveBody();
		Stmt firstNonIdentityStmt = methodBody.getFirstNonIdentityStmt();
		// The worker identity goes right after the last existing identity statement, or before the
		// first statement when there is none.
		Stmt labelStmt = (Stmt) methodBody.getUnits().getPredOf(
				firstNonIdentityStmt);
		if (labelStmt == null) {
			labelStmt = firstNonIdentityStmt;
			methodBody.getUnits().insertBefore(identityStmt, labelStmt);
		} else {
			methodBody.getUnits().insertAfter(identityStmt, labelStmt);
		}
		// add method to declaring class
		method.getDeclaringClass().addMethod(fcMethod);

		return fcMethod;
	}

	/**
	 * Create the asynchronous method for the specified activity methods the
	 * asynchronous method is used for asynchronous method invoke when the
	 * continuation need to persist on heap
	 * 
	 * @param method
	 * @param scBody
	 * @return
	 */
	public SootMethod createSCMethod(SootMethod method, Body scBody) {
		// set up the synchronous method name
		SootClass declClass = method.getDeclaringClass();
		// Tries "fooSlow", then "fooSlow_", "fooSlow__" and so on, until no method of that name
		// exists in the class.
		String scMethodName = method.getName() + "Slow";
		boolean hasSameName = true;
		while (hasSameName) {
			try {
				declClass.getMethodByName(scMethodName);
				scMethodName = scMethodName + "_";
			} catch (Exception e) {
				hasSameName = false;
			}
		}

		// The signature is (Worker, ActivationFrame) returning void; results go through
		// endMethodSlow(Object) instead.
		ArrayList paramTypeList = new ArrayList();
		paramTypeList.add(habHFWorker.getType());
		paramTypeList.add(habHFFrame.getType());

		// create the synchronous method
		SootMethod scMethod = new SootMethod(
				scMethodName,
				paramTypeList,
				VoidType.v(), method.getModifiers());
		scMethod.setActiveBody(scBody);
		scMethod.addExceptionIfAbsent(habHFSpawnFrameStolenException);
		scMethod.setDeclaringClass(declClass);
		declClass.addMethod(scMethod);
		return scMethod;
	}

	/**
	 * generate the fast clone and the slow clone of a method: 1. fast clone
	 * with habanero constructs implementation 2. slow clone of the method
	 * 3. frame initialization in the fast clone
	 */
	public SootMethod genFastClone(SootMethod origMethod,
			SootClass frameClass, SootMethod frameConMethod, Map contMethodMap,
			HabAttrBox habBox) {
		// set up the fast clone method
		// the method parameters were already increased in createFCMethod
		SootMethod fcMethod = habBox.getFastClone();
		JimpleBody fcBody = (JimpleBody) fcMethod.getActiveBody();
		Local fcWorkerLocal = habBox.getFCWorker();
		LocalGenerator fcLg = new LocalGenerator(fcBody);

		// create a new local containing the frame local
		Local fcFrameLocal = fcLg.generateLocal("frame",
				frameClass.getType());

		// list used for the table while statement
		ArrayList<Stmt> contList = new ArrayList<Stmt>();

		// step 1. set the PC to 1
		int currentPC = 1;

		// step 2. handle the method body statements
		// insert frame storage before the continuation statement
		// insert the continuation label for call continuation
		currentPC = handleMethodBody(Util.getRSTNode(fcMethod), frameClass,
				fcMethod, fcBody, fcWorkerLocal, fcFrameLocal, fcLg, 
				contMethodMap, habBox, contList,
				currentPC);

		// add label to the first statement
		// NOTE: the statement is not the first non identity statement
		// we only get the statement after the finish node annotation
		contList.add(0, fcBody.getFirstNonIdentityStmt());
		habBox.setContList(contList);

		// step 3. generate the switch statement
		// switch statement is on the pc field;
		Stmt tempLabel = (Stmt) fcBody.getUnits().getPredOf(
				fcBody.getFirstNonIdentityStmt());
		Local pcLocal = fcLg.generateLocal(IntType.v());
		// insert assignment to pcLocal before the first statement
		Stmt assignStmt = Jimple.v().newAssignStmt(
				pcLocal,
				Jimple.v().newInstanceFieldRef(
						fcFrameLocal, habHFFramePC.makeRef()));
		fcBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;
		Stmt defaultLabel = (Stmt) fcBody.getUnits().getLast();
		fcBody.getUnits().insertBefore(Jimple.v().newNopStmt(), defaultLabel);
		// Cases run from 0 to size-1 in contList order; any other pc falls through to the last
		// unit of the body.
		Stmt switchStmt = Jimple.v().newTableSwitchStmt(pcLocal, 0,
				contList.size() - 1, contList, defaultLabel);
		fcBody.getUnits().insertAfter(switchStmt, tempLabel);

		// set frame local
		fcBody.getUnits().addFirst(Jimple.v().newAssignStmt(fcFrameLocal, fcWorkerLocal));		

		// Cloned at this point so the slow clone keeps the pc load and switch and can resume at
		// any continuation. The fast clone is always entered from the start and drops them.
		JimpleBody scBody = (JimpleBody) fcBody.clone();

		// The marker was added with addFirst, so it is also the first unit. It has to go before
		// the next two removals, because until then getFirstNonIdentityStmt would return the
		// marker itself. The next two removals then drop the pc load and the table switch, which
		// only the slow clone keeps.
		fcBody.getUnits().remove(fcBody.getUnits().getFirst());
		fcBody.getUnits().remove(fcBody.getFirstNonIdentityStmt());
		fcBody.getUnits().remove(fcBody.getFirstNonIdentityStmt());
		
		tempLabel = (Stmt) fcBody.getUnits().getPredOf(
				fcBody.getFirstNonIdentityStmt());

		// create the assignment statement
		assignStmt = Jimple.v().newAssignStmt(
				fcFrameLocal,
				Jimple.v().newNewExpr(frameClass.getType()));
		fcBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;

		// create the parameter list
		ArrayList<Local> fcParamList = new ArrayList<Local>();
		if (!fcMethod.isStatic()) {
			fcParamList.add(fcBody.getThisLocal());
		}
		// Parameter 0 is the worker, so the original parameters start at 1. Together with the
		// leading this, this matches the frame constructor's parameter list from buildFrameConSC.
		for (int i = 1; i < fcMethod.getParameterCount(); i++) {
			fcParamList.add(fcBody.getParameterLocal(i));
		}

		// invoke the constructor
		Stmt frameInitStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newSpecialInvokeExpr(fcFrameLocal,
						frameConMethod.makeRef(), fcParamList));
		fcBody.getUnits().insertAfter(frameInitStmt, tempLabel);
		tempLabel = frameInitStmt;

		// invoke the beginMethod
		Stmt virtualInvoke = Jimple.v().newInvokeStmt(
				Jimple.v()
						.newVirtualInvokeExpr(fcWorkerLocal,
								habHFWorkerBeginMethod.makeRef(),
								fcFrameLocal));
		fcBody.getUnits().insertAfter(virtualInvoke, tempLabel);
		tempLabel = virtualInvoke;

		// insert worker.endMethodFast() before each return
		genEndMethodFast(fcWorkerLocal, fcBody);

		// step 4. create the slow clone and add to declaring class
		SootMethod scMethod = createSCMethod(origMethod, scBody);

		habBox.setSlowClone(scMethod);

		LocalGenerator scLg = new LocalGenerator(scBody);

		// step 4.1 set worker local and frame local
		Stmt scSpecLabel = (Stmt) scBody.getUnits().getFirst();
		// The right operand is the cloned worker local and the left operand the cloned frame
		// local, as laid out by the marker in the fast clone.
		Local scWorkerLocal = (Local) ((AssignStmt) scSpecLabel).getRightOp();
		Local scFrameLocal = (Local) ((AssignStmt) scSpecLabel).getLeftOp();
		scBody.getUnits().remove(scSpecLabel);
		habBox.setSCWorker(scWorkerLocal);
		habBox.setSCFrame(scFrameLocal);

		// step 4.2 remove identity statements
		removeIdentityStmt(scBody, 0);

		// step 4.3 generate workerend method statement
		genEndMethodSlow(scWorkerLocal, scBody, scLg);

		// step 4.4 update worker and frame parameters
		tempLabel = scBody.getFirstNonIdentityStmt();
		Local tempFrameLocal = scLg.generateLocal(
				habHFFrame.getType());
		Stmt identityStmt = Jimple.v().newIdentityStmt(tempFrameLocal,
				Jimple.v().newParameterRef(habHFFrame.getType(), 1));
		scBody.getUnits().insertBefore(identityStmt, tempLabel);
		assignStmt = Jimple.v().newAssignStmt(
				scFrameLocal,
				Jimple.v().newCastExpr(tempFrameLocal,
						frameClass.getType()));
		scBody.getUnits().insertBefore(assignStmt, tempLabel);

		// step 4.5 initialize locals from frame fields
		Iterator<Local> localIter = scBody.getLocals().iterator();
		while (localIter.hasNext()) {
			Local local = localIter.next();
			if (frameClass.declaresField(local.getName(), local.getType())) {
				SootField field = frameClass.getField(local.getName(),
						local.getType());
				assignStmt = Jimple.v().newAssignStmt(
						local,
						Jimple.v().newInstanceFieldRef(scFrameLocal,
								field.makeRef()));
				scBody.getUnits().insertBefore(assignStmt, tempLabel);
			}
		}

		// step 5. return the fast clone method
		return fcMethod;
	}
	
	
	/**
	 * there are two kinds of method invokes: 1. serial to serial -> 
	 *     1.1 the first invoke statement, the fc method is not existed, direct
	 *     replace with SC method 
	 *     1.2 the other invoke statements, the invoke statements have been handled,
	 *     so there are two locals $frame and $worker, just invoke the fast clone method
	 * 2. serial to parallel
	 *    2.1 no matter what the position of the invoke statement is, just call the 
	 *    fast clone method
	 *    
	 * SO-> just replace all the invoke statements with FC methods if the corresponding
	 *      function is parallel (declared in the contMethodMap)
	 *      
	 * However, in our optimization, the methods for serial to serial invoke are not
	 * required, so we can omit them.
	 *      
	 */
	public void resetMethodInvoke(RSTNode rstNode, HabAttrBox habBox, Map contMethodMap){
		// Only direct children are visited, not deeper nodes.
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while(nodeIter.hasNext()){
			RSTNode subNode = nodeIter.next();
			if(subNode.isMethodNode()){
				Stmt invokeStmt = subNode.getNodeStmt();
				ValueBox valueBox;
				if(invokeStmt instanceof InvokeStmt){
					valueBox = ((InvokeStmt) invokeStmt).getInvokeExprBox();
				}
				else if(invokeStmt instanceof AssignStmt){
					valueBox = ((AssignStmt) invokeStmt).getRightOpBox();
				}
				else{
					throw new RuntimeException("Unsupport invoke stmt: " + invokeStmt.getClass().getName());
				}
				InvokeExpr invokeExpr = (InvokeExpr) valueBox.getValue();
				invokeExpr = handleInvoke(invokeExpr, habBox.getFCWorker(), contMethodMap);
				// null means the callee is not parallel, and the call is left alone.
				if(invokeExpr != null){
					valueBox.setValue(invokeExpr);
				}
			}
		}
	}
	
	/**
	 * just iterate through all of the statements, if 
	 * there are any invoke statements, then just replace it with fast clone
	 * method (fc worker parameter is added to the method of callee).
	 * 
	 * 
	 * there are two kinds of method invokes: 1. serial to serial -> 
	 *     1.1 the first invoke statement, the fc method is not existed, direct
	 *     replace with SC method 
	 *     1.2 the other invoke statements, the invoke statements have been handled,
	 *     so there are two locals $frame and $worker, just invoke the fast clone method
	 * 2. serial to parallel
	 *    2.1 no matter what the position of the invoke statement is, just call the 
	 *    fast clone method
	 *    
	 * SO-> just replace all the invoke statements with FC methods if the corresponding
	 *      function is parallel (declared in the contMethodMap)
	 */
	@SuppressWarnings("unchecked")
	public void resetMethodInvoke_(SootMethod method, HabAttrBox habBox, Map contMethodMap){
		// The method's body must already be active.
		Body body = method.getActiveBody();
		Iterator<Unit> unitIter = body.getUnits().iterator();
		// iterate through all of the statements
		while(unitIter.hasNext()){
			Stmt stmt = (Stmt) unitIter.next();
			// if there is a method invoke inside
			if(stmt.containsInvokeExpr()){
				InvokeExpr invokeExpr = stmt.getInvokeExpr();
				invokeExpr = handleInvoke(invokeExpr, habBox.getFCWorker(), contMethodMap);
				if(invokeExpr != null){					
					stmt.getInvokeExprBox().setValue(invokeExpr);					
				}
			}
		}
	}

	/**
	 * recursively handle the rst nodes outside the finish node collect the
	 * statements
	 */
	protected int handleMethodBody(RSTNode rstNode, SootClass frameClass,
			SootMethod fcMethod, JimpleBody fcBody, Local fcWorkerLocal,
			Local fcFrameLocal, LocalGenerator fcLg,
			Map contMethodMap, HabAttrBox habBox, ArrayList<Stmt> contList,
			int currentPC) {
		// Returns the next free pc. Callers pass it back in, so numbering continues across nested
		// finish nodes.
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode subNode = nodeIter.next();
			if (subNode.isFinishNode()) {

				// process the sub finish node first
				currentPC = handleMethodBody(subNode, frameClass,
						fcMethod, fcBody, fcWorkerLocal, fcFrameLocal, fcLg,
						contMethodMap, habBox, contList, currentPC);

				// replace the finish stmt with fast startFinish
				// get the attribute values
				RegionStmt regionEntryStmt = subNode
						.getRegionStmt();
				Stmt regionExitStmt = regionEntryStmt.getConnect();

				// just replace the region marker with startFinish
				// put a startFinish before the entry marker and remove the
				// makers
				Stmt invokeStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(fcWorkerLocal,
								habHFWorkerStartFinish.makeRef()));
				// startFinish takes the place of the entry marker, which is removed right after.
				fcBody.getUnits().insertBefore(invokeStmt, regionEntryStmt);
				fcBody.getUnits().remove(regionEntryStmt);

				// if the finish region contains any async and method calls we
				// store locals and build table switch,
				// else append 'worker.stopFinishSlow()' at end of finish
				// region
				// Without an async or a call to a registered method there is nothing to resume
				// into, so no frame stores, pc or switch label are needed.
				if (hasContinuation(subNode, contMethodMap, false)) {

					// in addition to the stmts inside the finish region,
					// any continuation will require
					// 1. storing live-locals
					// 2. store the 'pc'
					// 3. insert a table switch

					// store live-locals
					Stmt tempLabel = regionExitStmt;
					// A local is saved when it is live at the region exit or just before
					// startFinish, so a slow clone resuming after the finish finds the values it
					// needs.
					Iterator<Local> localIter = fcBody.getLocals().iterator();
					while (localIter.hasNext()) {
						Local local = localIter.next();
						if (frameClass.declaresField(local.getName(),
								local.getType())) {
							// only inserts locals in worksteal domain
							if (wsTool.shouldSave(tempLabel, local)
									|| wsTool.shouldSave(
											(Stmt) fcBody.getUnits().getPredOf(
													invokeStmt), local)) {
								SootField field = frameClass.getField(local
										.getName(), local.getType());
								Stmt assignStmt = Jimple.v()
										.newAssignStmt(
												Jimple.v()
														.newInstanceFieldRef(
																fcFrameLocal,
																field
																		.makeRef()),
												local);
								fcBody.getUnits().insertBefore(assignStmt,
										tempLabel);
							}
						}
					}
					// store pc
					Stmt pcUpdateStmt = Jimple.v().newAssignStmt(
							Jimple.v().newInstanceFieldRef(fcFrameLocal,
									habHFFramePC.makeRef()),
							IntConstant.v(currentPC));
					// The pc stored here selects contLabel in the slow clone's switch, because
					// contLabel is appended to contList at this same position.
					fcBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);

					// before stop finish slow
					Local checkLocal = fcLg.generateLocal(BooleanType.v());
					Stmt stopFinishStmt = Jimple.v().newAssignStmt(
							checkLocal,
							Jimple.v().newVirtualInvokeExpr(
									fcWorkerLocal,
									habHFWorkerStopFinishSlow.makeRef()));
					fcBody.getUnits().insertBefore(stopFinishStmt,
							tempLabel);

					// add label as continuation point and target of table
					// switch
					Stmt contLabel = Jimple.v().newNopStmt();
					// The label goes after the exit marker, behind stopFinishSlow, so a resume
					// continues with the code that follows the finish.
					fcBody.getUnits().insertAfter(contLabel, regionExitStmt);
					contList.add(contLabel);
					
					// keep track of current pc and callcont statements
					currentPC++;
				} else {
					// replace with the continued code
					Stmt stopFinishStmt = Jimple.v().newInvokeStmt(
							Jimple.v().newVirtualInvokeExpr(fcWorkerLocal,
									habHFWorkerStopFinishSlow.makeRef()));
					fcBody.getUnits().insertAfter(stopFinishStmt, regionExitStmt);
				}
				
				// remove maker stmts
				fcBody.getUnits().remove(regionExitStmt);

				// check the statements inside the finish region for
				// continuation points
			} else if (subNode.isMethodNode()) {
				// method at any other level of any serial method invocation is
				// a
				// continuation point

				// store live-locals
				// get method invoke expression
				Stmt invokeStmt = subNode.getNodeStmt();
				Stmt tempLabel = invokeStmt;
				ValueBox valueBox;
				if(invokeStmt instanceof InvokeStmt){
					valueBox = ((InvokeStmt) invokeStmt).getInvokeExprBox();
				}
				else if(invokeStmt instanceof AssignStmt){
					valueBox = ((AssignStmt) invokeStmt).getRightOpBox();
				}
				else{
					throw new RuntimeException("Unsupport invoke stmt: " + invokeStmt.getClass().getName());
				}				
				InvokeExpr invokeExpr = (InvokeExpr) valueBox.getValue();
				// A null result means the callee has no fast clone. The call stays unchanged and
				// is not a continuation point.
				invokeExpr = handleInvoke(invokeExpr, fcWorkerLocal, contMethodMap);
				if(invokeExpr != null){
					valueBox.setValue(invokeExpr);
					
					// in addition to the stmts inside the finish region,
					// any continuation will require
					// 1. storing live-locals
					// 2. store the "pc"
					// 3. insert a table switch
					Iterator<Local> localIter = fcBody.getLocals().iterator();
					while (localIter.hasNext()) {
						Local local = localIter.next();
						if (frameClass.declaresField(local.getName(),
								local.getType())) {
							// only inserts locals in worksteal domain
							if (wsTool.shouldSave(tempLabel, local)) {
								SootField field = frameClass.getField(local
										.getName(), local.getType());
								Stmt assignStmt = Jimple.v()
										.newAssignStmt(
												Jimple.v()
														.newInstanceFieldRef(
																fcFrameLocal,
																field
																		.makeRef()),
												local);
								fcBody.getUnits().insertBefore(assignStmt,
										tempLabel);
							}
						}
					}		

					// store pc
					Stmt pcUpdateStmt = Jimple.v().newAssignStmt(
							Jimple.v().newInstanceFieldRef(fcFrameLocal,
									habHFFramePC.makeRef()),
							IntConstant.v(currentPC));
					// The pc is written before the call, so if the frame is taken over during the
					// call, the slow clone resumes at the label placed right after it.
					fcBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);

					// add label as continuation points and target of table
					// switch
					Stmt contLabel = Jimple.v().newNopStmt();
					fcBody.getUnits().insertAfter(contLabel, invokeStmt);
					contList.add(contLabel);
					// keep track of current pc and callcont statements
					if (invokeStmt instanceof AssignStmt) {
						habBox.addCallCont(contLabel, invokeStmt);
					}
					currentPC++;
				}
				
			}
		}
		return currentPC;
	}

	/**
	 * insert statements for fast method
	 * 
	 * @param fcWorkerLocal
	 * @param fcBody
	 */
	protected void genEndMethodFast(Local fcWorkerLocal, JimpleBody fcBody) {

		// for each return, insert a method end
		Iterator unitIter = fcBody.getUnits().snapshotIterator();
		// The snapshot lets statements be inserted and removed during the walk.
		while (unitIter.hasNext()) {
			Stmt retStmt = (Stmt) unitIter.next();

			if (retStmt instanceof ReturnVoidStmt
					|| retStmt instanceof ReturnStmt) {
				// insert endMethodFast() before these occurrences. it is
				// possible
				// to automatically determine void/non-void return and invoke
				// appropriate endMethodFast() since in Java non-void methods
				// cannot be implicitly terminated.
				Stmt endFastStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(fcWorkerLocal,
								habHFWorkerEndMethodFast.makeRef()));
				fcBody.getUnits().insertBefore(endFastStmt, retStmt);
			} else if (retStmt instanceof AssignStmt
					&& ((AssignStmt) retStmt).getRightOp() instanceof HjDistHere) {
				// HjDistHere assignments are replaced by asking the worker for its place.
				Value retValue = ((AssignStmt) retStmt).getLeftOp();
				fcBody.getUnits().insertBefore(
						Jimple.v().newAssignStmt(
								retValue,
								Jimple.v().newVirtualInvokeExpr(
										fcWorkerLocal,
										habHFWorker.getMethodByName("place").makeRef(),
										Collections.EMPTY_LIST)), retStmt);
				fcBody.getUnits().remove(retStmt);
			}
		}
	}

	/**
	 * insert statements for slow method. In addition to the steps mentioned in
	 * the paper for slow method: replace with original code and remove overhead
	 * for finish and method calls, the method should: 1. convert "return" to
	 * setRetValue and return void. 2. set up scope and frame locals
	 * 
	 * @param scWorkerLocal
	 * @param scBody
	 * @param scLg
	 */
	protected void genEndMethodSlow(Local scWorkerLocal, JimpleBody scBody,
			LocalGenerator scLg) {
		// for each return, insert a method end
		Iterator unitIter = scBody.getUnits().snapshotIterator();
		while (unitIter.hasNext()) {
			Stmt retStmt = (Stmt) unitIter.next();

			// Inserting before the return also redirects the jumps to it, so every path to the
			// return passes the method end.
			if (retStmt instanceof ReturnVoidStmt) {
				// insert endMethodSlow() before these occurrences.
				Stmt endSlowStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(scWorkerLocal,
								habHFWorkerEndMethodSlow.makeRef()));
				scBody.getUnits().insertBefore(endSlowStmt, retStmt);
			} else if (retStmt instanceof ReturnStmt) {
				// insert before a return statement:
				// 1. the return value as an object
				Value retValue = ((ReturnStmt) retStmt).getOp();
				// Primitive results are boxed first, since the result is handed to the worker as
				// an Object. For references no statement is generated, and the value is passed
				// directly.
				Stmt objStmt = genReturnObject(retValue, scLg);
				if (objStmt != null) {
					scBody.getUnits().insertBefore(objStmt, retStmt);
					retValue = (Local) ((AssignStmt) objStmt).getLeftOp();
				}
				// 2. setRetObject
				Stmt endSlowStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(scWorkerLocal,
								habHFWorkerEndMethodSlowObject.makeRef(),
								retValue));
				scBody.getUnits().insertBefore(endSlowStmt, retStmt);
				// 3. replace return stmt with void return
				Stmt retVoidStmt = Jimple.v().newReturnVoidStmt();
				// The slow clone returns void, so the value return is replaced; swapWith keeps
				// jumps that targeted the old return.
				scBody.getUnits().swapWith(retStmt, retVoidStmt);
			} else if (retStmt instanceof AssignStmt
					&& ((AssignStmt) retStmt).getRightOp() instanceof HjDistHere) {
				Value retValue = ((AssignStmt) retStmt).getLeftOp();
				scBody.getUnits().insertBefore(
						Jimple.v().newAssignStmt(
								retValue,
								Jimple.v().newVirtualInvokeExpr(
										scWorkerLocal,
										habHFWorker.getMethodByName("place").makeRef(),
										Collections.EMPTY_LIST)), retStmt);
				scBody.getUnits().remove(retStmt);
			}
		}
	}

	protected void removeIdentityStmt(JimpleBody methodBody, int paramIndex) {
		ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
		// Walks from the first unit to the first non-identity statement and removes identities
		// that bind a parameter with index above paramIndex. With 0, every binding except the
		// worker's is removed.
		Iterator unitIter = methodBody.getUnits().iterator(
				methodBody.getUnits().getFirst(),
				methodBody.getFirstNonIdentityStmt());
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt) {
				Value value = ((IdentityStmt) stmt).getRightOp();
				if (value instanceof ParameterRef) {
					if(((ParameterRef) value).getIndex()> paramIndex) {
						removeStmts.add(stmt);
					}
				}
			}
		}
		// remove the stmts
		Iterator<Stmt> stmtIter = removeStmts.iterator();
		while (stmtIter.hasNext()) {
			methodBody.getUnits().remove(stmtIter.next());
		}
	}

	protected InvokeExpr handleInvoke(InvokeExpr invokeExpr, Local workerLocal,
			Map contMethodMap) {
		// set up the fast clone's method parameters
		SootMethodRef methodRef = invokeExpr.getMethodRef();
		
		HabAttrBox habBox = null;
		// Looks up the resolved callee's signature string, then the callee's attribute box. If
		// either is missing, the call is ordinary and null is returned.
		SootMethod origMethod = methodNameMap.get(methodRef.resolve().toString());
		if(origMethod != null){
			habBox = (HabAttrBox) contMethodMap.get(origMethod);
		}		
		if (habBox == null) {
			// ordinary method call
			return null;
		}
		SootMethod method = habBox.getFastClone();

		// Example: a.foo(x, y) becomes a.foo(worker, x, y) on the fast clone, keeping the original
		// invoke kind.
		ArrayList<Value> params = new ArrayList<Value>();
		// the worker first, then the original arguments
		params.add(workerLocal);
		params.addAll(invokeExpr.getArgs());

		// create the invoke expression
		if (invokeExpr instanceof InstanceInvokeExpr) {
			Local baseLocal = (Local) ((InstanceInvokeExpr) invokeExpr)
					.getBase();
			if (invokeExpr instanceof VirtualInvokeExpr) {
				return Jimple.v().newVirtualInvokeExpr(baseLocal,
						method.makeRef(), params);
			} else if (invokeExpr instanceof InterfaceInvokeExpr) {
				return Jimple.v().newInterfaceInvokeExpr(baseLocal,
						method.makeRef(), params);
			} else if (invokeExpr instanceof SpecialInvokeExpr) {
				return Jimple.v().newSpecialInvokeExpr(baseLocal,
						method.makeRef(), params);
			} else {
				throw new RuntimeException("Unsupport invoke: "
						+ invokeExpr.getClass().getName());
			}
		} else if (invokeExpr instanceof StaticInvokeExpr) {
			return Jimple.v().newStaticInvokeExpr(method.makeRef(), params);
		} else {
			throw new RuntimeException("Unsupport invoke: "
					+ invokeExpr.getClass().getName());
		}
	}

	/**
	 * Returns an assignment that boxes a primitive result with the matching valueOf, or null for
	 * reference types, which need no boxing. Arrays and other types are rejected.
	 */
	protected Stmt genReturnObject(Value retValue, LocalGenerator lg) {
		// Does the type mean the static type or run-time type?
		if (retValue.getType() instanceof IntegerType) {
			// integer -> Integer assignment
			Local retLocal = lg.generateLocal(javaLangInteger
					.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v().newStaticInvokeExpr(integerValueOf.makeRef(),
							retValue));
		} else if (retValue.getType() instanceof ByteType) {
			Local retLocal = lg.generateLocal(javaLangByte.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v()
							.newStaticInvokeExpr(byteValueOf.makeRef(),
									retValue));
		} else if (retValue.getType() instanceof ShortType) {
			Local retLocal = lg.generateLocal(javaLangShort.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v().newStaticInvokeExpr(shortValueOf.makeRef(),
							retValue));
		} else if (retValue.getType() instanceof LongType) {
			Local retLocal = lg.generateLocal(javaLangLong.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v().newStaticInvokeExpr(longValueOf.makeRef(),
							retValue));
		} else if (retValue.getType() instanceof FloatType) {
			Local retLocal = lg.generateLocal(javaLangFloat.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v().newStaticInvokeExpr(floatValueOf.makeRef(),
							retValue));
		} else if (retValue.getType() instanceof DoubleType) {
			Local retLocal = lg.generateLocal(javaLangDouble.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v().newStaticInvokeExpr(doubleValueOf.makeRef(),
							retValue));
		} else if (retValue.getType() instanceof BooleanType) {
			Local retLocal = lg.generateLocal(javaLangBoolean
					.getType());
			return Jimple.v().newAssignStmt(
					retLocal,
					Jimple.v().newStaticInvokeExpr(booleanValueOf.makeRef(),
							retValue));
		} else if (retValue.getType() instanceof RefType) {
			// trivial, reference value is treated as an object
			return null;
		}

		// NOTE: we don't support other return types for now, like Array
		throw new RuntimeException("Unsupport return type: "
				+ retValue.getType());
	}

	/**
	 * True if any descendant is an async or a call to a method registered in methodNameMap, even a
	 * serial one.
	 */
	public boolean hasContinuation(RSTNode rstNode, Map contMethodMap, boolean isFinishNode) {
		if(rstNode.isFinishNode()){
			isFinishNode = true;
		}
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode subNode = nodeIter.next();
			if(subNode.isAsyncNode()){
				return true;
			}
			else if(subNode.isMethodNode()
					&& methodNameMap.containsKey(subNode.getNodeMethod().toString())){
				// has found, even if the method is serial
				return true;
			}
			else if(hasContinuation(subNode, contMethodMap, isFinishNode)){
				return true;
			}
		}
		return false;
	}

	public boolean hasAsync(RSTNode rstNode) {
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode subNode = nodeIter.next();
			if(subNode.isAsyncNode()){
				return true;
			}
			else if(hasAsync(subNode)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same walk as above, but only asyncs count.
	 */
	public boolean hasContinuation(RSTNode rstNode, boolean isFinishNode) {
		if(rstNode.isFinishNode()){
			isFinishNode = true;
		}
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode subNode = nodeIter.next();
			if(subNode.isAsyncNode()){
				return true;
			}
			else if(hasContinuation(subNode, isFinishNode)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds setReturnResult(Object), which switches on this frame's pc. For a pc whose
	 * continuation follows a call that assigns a result, it unboxes the argument into that local's
	 * frame field; any other pc just returns.
	 */
	protected SootMethod buildSetReturn(SootClass frameClass, Map local2FieldMap, HabAttrBox habBox) {
		List contList = habBox.getContList();
		// add setRetObject to current frameclass
		SootMethod setRetMethod = new SootMethod("setReturnResult", Arrays
				.asList(new Type[] { javaLangObject.getType() }),
				VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(setRetMethod);
		JimpleBody setRetBody = Jimple.v().newBody(setRetMethod);
		setRetMethod.setActiveBody(setRetBody);

		LocalGenerator lg = new LocalGenerator(setRetBody);

		// add "this"
		Local thisLocal = lg.generateLocal(frameClass.getType());
		setRetBody.getUnits().add(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(frameClass.getType())));
		Local retObjLocal = lg.generateLocal(javaLangObject.getType());
		setRetBody.getUnits().add(Jimple.v().newIdentityStmt(retObjLocal,
				Jimple.v().newParameterRef(javaLangObject.getType(), 0)));

		// build the switch target list
		ArrayList<Stmt> targetList = new ArrayList();
		// targetList grows in contList order, so case i handles pc i. For example, with [start,
		// c1, c2] where only c2 follows "x = foo(...)", pc 2 stores into x's field.
		for (int i = 0; i < contList.size(); i++) {
			Stmt contStmt = (Stmt) contList.get(i);
			Stmt callContStmt = habBox.getCallCont(contStmt);
			if (callContStmt != null) {
				Local retLocal = (Local) ((AssignStmt) callContStmt).getLeftOp();
				SootField retField = (SootField) local2FieldMap.get(retLocal);
				// The assigned local must have a frame field.
				if (retField == null) {
					throw new RuntimeException(
							"Can't find corresponding frame class field for local: "
									+ retLocal);
				}
				
				Stmt targetStmt = createAssign(retLocal.getType(), lg, retObjLocal, setRetBody, thisLocal,
						retField);
				targetList.add(targetStmt);
				setRetBody.getUnits().add(Jimple.v().newReturnVoidStmt());
				
			} else {
				Stmt retStmt = Jimple.v().newReturnVoidStmt();
				setRetBody.getUnits().add(retStmt);
				targetList.add(retStmt);
			}
		}		

		// add a return statement
		Stmt retStmt = Jimple.v().newReturnVoidStmt();
		setRetBody.getUnits().add(retStmt);

		// get the pc, copied from exec method
		Stmt tempLabel = (Stmt) setRetBody.getUnits().getPredOf(
				setRetBody.getFirstNonIdentityStmt());
		// The pc load goes after the parameter identity, which is the last identity statement.
		Local pcLocal = lg.generateLocal(IntType.v());
		Stmt assignStmt = Jimple.v().newAssignStmt(
				pcLocal,
				Jimple.v().newInstanceFieldRef(
						thisLocal, habHFFramePC.makeRef()));
		setRetBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;

		if (targetList.size() == 0) {
			return setRetMethod;
		}
		// Unknown pc values go to the final return.
		Stmt switchStmt = Jimple.v().newTableSwitchStmt(pcLocal, 0,
				targetList.size() - 1, targetList, retStmt);
		setRetBody.getUnits().insertAfter(switchStmt, tempLabel);

		return setRetMethod;
	}

	protected Stmt createAssign(Type type, LocalGenerator lg, Local retObjLocal,
			Body setRetBody, Local thisLocal, SootField retField) {
		// Handles only integer-like and reference results. An integer result is cast to Integer
		// and unwrapped with intValue; a reference result is just cast. Any other type throws. The
		// first statement is returned as the switch target for its pc.
		Stmt segStmt = null;
		if (type instanceof IntegerType) {
			// definition assignment
			Local defLocal = lg.generateLocal(type);
			// operation assignment
			Local defIntegerLocal = lg.generateLocal(javaLangInteger.getType());				
			segStmt = Jimple.v().newAssignStmt(
					defIntegerLocal,
					Jimple.v().newCastExpr(retObjLocal,
							javaLangInteger.getType()));
			setRetBody.getUnits().add(segStmt);
			Stmt assignStmt = Jimple.v().newAssignStmt(
					defLocal,
					Jimple.v().newVirtualInvokeExpr(defIntegerLocal,
							integerIntValue.makeRef()));
			setRetBody.getUnits().add(assignStmt);
			assignStmt = Jimple.v().newAssignStmt(
					Jimple.v().newInstanceFieldRef(thisLocal,
							retField.makeRef()), defLocal);
			setRetBody.getUnits().add(assignStmt);
		} else if (type instanceof RefType) {
			Local defLocal = lg.generateLocal(type);
			// operation assignment
			segStmt = Jimple.v().newAssignStmt(defLocal,
					Jimple.v().newCastExpr(retObjLocal, type));
			setRetBody.getUnits().add(segStmt);
			// store into the frame field
			Stmt assignStmt = Jimple.v().newAssignStmt(
					Jimple.v().newInstanceFieldRef(thisLocal,
							retField.makeRef()), defLocal);
			setRetBody.getUnits().add(assignStmt);
		} else {
			throw new RuntimeException(
					"Unsupport set return result type: " + type);
		}
		return segStmt;
	}

	/**
	 * generate fields of frame class including: 1. original method locals 2. the
	 * methods return value: we are lucky with this assumption: unless the
	 * method is in a loop, no 2 invocations of the same method could be active.
	 * 
	 * @param origMethod
	 * @param frameClass
	 * @param local2FieldMap
	 * @param field2LocalMap
	 */
	protected void genFrameClassFields(SootMethod origMethod,
			SootClass frameClass, Map local2FieldMap, Map field2LocalMap) {
		// One field per local, named and typed like the local; "this", Throwable-typed and
		// Worker-typed locals are skipped. Locals sharing a name and type would map to the same
		// field; identityLocals makes names distinct.
		Body methodBody = origMethod.retrieveActiveBody();
		// add field for the locals of original method
		Iterator localIter = methodBody.getLocals().iterator();
		while (localIter.hasNext()) {
			Local local = (Local) localIter.next();
			if (!isLocalNeededInFrame(local)) {
				continue;
			}

			// skip parameter "this" if the method is not static
			if (!origMethod.isStatic()
					&& methodBody.getThisLocal() == local) {
				continue;
			}

			SootField field = new SootField(local.getName(), local.getType());
			frameClass.addField(field);
			local2FieldMap.put(local, field);
			field2LocalMap.put(field, local);
		}

		// add field for the return object
		Iterator unitIter = methodBody.getUnits().iterator();
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			// Result locals of calls to registered methods also need fields, so setReturnResult
			// can store into them. The map check prevents adding a field twice.
			if (stmt instanceof AssignStmt && stmt.containsInvokeExpr()) {
				InvokeExpr invokeExpr = stmt.getInvokeExpr();
				if (invokeExpr instanceof HjDistHere) {
					// do nothing
				}
				// method invocation
				else if (methodNameMap.containsKey(invokeExpr.getMethodRef()
						.resolve().toString())) {
					Local retLocal = (Local) ((AssignStmt) stmt).getLeftOp();
					if (!local2FieldMap.containsKey(retLocal)) {
						SootField field = new SootField(retLocal.getName(),
								retLocal.getType());
						
						frameClass.addField(field);
						
						local2FieldMap.put(retLocal, field);
						field2LocalMap.put(field, retLocal);
					}
				}
			}
		}
	}

	/**
	 * Names taken so far. For example, overloads of bar in Foo give "Foo$barframe", then
	 * "Foo$barframe_".
	 */
	protected HashSet<String> frameClassNameSet = new HashSet();

	public SootClass buildFrameClass(SootMethod origMethod, Map contMethodMap,
			HabAttrBox habBox, Map local2FieldMap, Map field2LocalMap) {
		// The steps below are ordered. wsTool is built before genFastClone uses it, and the
		// constructor exists before the fast clone calls it. The slow clone exists before the
		// frame's execute calls it, and contList is filled before buildSetReturn reads it.
		SootClass declClass = origMethod.getDeclaringClass();
		SootMethod fcMethod = habBox.getFastClone();

		// create frame class (nested)
		String frameClassName = declClass.getName() + "$"
				+ origMethod.getName() + "frame";
		while (frameClassNameSet.contains(frameClassName)) {
			frameClassName = frameClassName + "_";
		}
		frameClassNameSet.add(frameClassName);

		SootClass frameClass = new SootClass(frameClassName, fcMethod
				.getModifiers());
		//collect worksteal domain for the original method
		wsTool = new HjWSTool(origMethod.getActiveBody());

		frameClass.setOuterClass(declClass);
		frameClass.setSuperclass(Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.ActivationFrame"));
		Scene.v().addClass(frameClass);
		frameClass.setApplicationClass();

		// generate all fields for the frame class
		genFrameClassFields(origMethod, frameClass, local2FieldMap,
				field2LocalMap);

		SootField frameThisOuter = null;
		// add this reference to frame class
		if (!origMethod.isStatic()) {
			// create "this" field to frame class
			frameThisOuter = new SootField("this$0",
					declClass.getType());
		}

		// build constructor method
		SootMethod frameConMethod = buildFrameConSC(frameClass, declClass, fcMethod,
				origMethod, frameThisOuter, habBox, local2FieldMap);

		// save the frame constructor method for future use
		habBox.setFrameCon(frameConMethod);

		// add FC method (includes endMethod, endFinish, and PC update/switch
		// instructions)
		genFastClone(origMethod, frameClass, frameConMethod, contMethodMap, habBox);
		
		// build exec method
		buildFrameExecSlow(frameClass, declClass, fcMethod, habBox.getSlowClone(), frameThisOuter);

		// build SetReturn method
		buildSetReturn(frameClass, local2FieldMap, habBox);

		return frameClass;
	}

	/**
	 * build the constructor method for the "Frame" class.
	 * 
	 * @param frameClass
	 * @param declClass
	 * @param origMethod
	 * @param frameThisOuter
	 * @param habBox. If the frame is for exec method, only initialize "this$0"
	 *        and locals if needed
	 * @return
	 */
	public SootMethod buildFrameConSC(SootClass frameClass, SootClass declClass,
			SootMethod fcMethod, SootMethod origMethod, SootField frameThisOuter, HabAttrBox habBox, Map local2FieldMap) {
		// create Constructor to initialize class fields
		// parameter list: 1. outer "this" 2. original method parameters
		ArrayList paramTypeList = new ArrayList();
		// Parameters are the outer this for instance methods, then the original parameters unless
		// this frame is for an execute method; genFastClone passes its arguments in this same
		// order.
		if (!origMethod.isStatic()) {
			// create parameter local "$activity"
			paramTypeList.add(0, declClass.getType());
		}
		
		// The second frame is for exec method, so just declare the outer this
		if (!habBox.isExecMethod()){ 
			paramTypeList.addAll(origMethod.getParameterTypes());
		}

		SootMethod frameCon = new SootMethod("<init>",
				paramTypeList, VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(frameCon);

		// the method body
		JimpleBody conBody = Jimple.v().newBody(frameCon);
		frameCon.setActiveBody(conBody);

		// create a local generator for constructor method
		LocalGenerator lg = new LocalGenerator(conBody);

		// add "this" reference
		Local conThisLocal = lg.generateLocal("this",
				frameClass.getType());
		conBody.getUnits().add(
				Jimple.v().newIdentityStmt(conThisLocal,
						Jimple.v().newThisRef(frameClass.getType())));

		// add parent class's constructor method, looked up by name
		SootMethod superConMethod = frameClass.getSuperclass().getMethodByName(
				"<init>");
		Stmt superConStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newSpecialInvokeExpr(conThisLocal,
						superConMethod.makeRef()));
		conBody.getUnits().add(superConStmt);

		int paramCounter = 0;
		Stmt tempLabel = superConStmt;
		if (!origMethod.isStatic()) {
			// add the new field
			frameClass.addField(frameThisOuter);

			// create parameter local "$activity"
			// Init local with the first param
			Local outerThisLocal = lg.generateLocal(declClass.getType());
			Stmt identityStmt = Jimple.v().newIdentityStmt(
					outerThisLocal,
					Jimple.v().newParameterRef(declClass.getType(),
							paramCounter++));
			// Parameter identities are inserted before the super call, so all identities lead the
			// body; field stores go after the call.
			conBody.getUnits().insertBefore(identityStmt, tempLabel);

			// "this$0" = outerThisLocal
			Stmt assignStmt = Jimple.v().newAssignStmt(
					Jimple.v().newInstanceFieldRef(conThisLocal,
							frameThisOuter.makeRef()), outerThisLocal);
			conBody.getUnits().insertAfter(assignStmt, tempLabel);
		}

		// if exec method control flow frame is built here, no need for locals
		if(!habBox.isExecMethod()){
			for(int i=0;i<origMethod.getParameterCount(); i++){
				// The body is shared with the fast clone, where the worker took parameter 0, so
				// original parameter i is now bound at index i+1.
				Local paramLocal = origMethod.getActiveBody().getParameterLocal(i+1);
				SootField paramField = (SootField) local2FieldMap.get(paramLocal);
				// get the corresponding field
				Local conParamLocal = lg.generateLocal(paramLocal.getType());
				Stmt identityStmt = Jimple.v().newIdentityStmt(
						conParamLocal,
						Jimple.v().newParameterRef(paramLocal.getType(),
								paramCounter++));
				conBody.getUnits().insertBefore(identityStmt, tempLabel);

				Stmt assignStmt = Jimple.v().newAssignStmt(
						Jimple.v().newInstanceFieldRef(conThisLocal,
								paramField.makeRef()), conParamLocal);
				conBody.getUnits().insertAfter(assignStmt, tempLabel);
			}
		}

		// add return
		conBody.getUnits().add(Jimple.v().newReturnVoidStmt());

		return frameCon;
	}

	/**
	 * build the execute method for frame class, which invokes the slow clone
	 * of the original method
	 * 
	 * @param frameClass
	 * @param declClass
	 * @param fcMethod
	 * @param scMethod
	 * @param frameThisOuter
	 * @return
	 */
	public SootMethod buildFrameExecSlow(SootClass frameClass,
			SootClass declClass, SootMethod fcMethod, SootMethod scMethod, SootField frameThisOuter) {
		// create the "exec" method
		SootMethod frameExecSlow = new SootMethod("execute", Arrays
				.asList(new Type[] { habHFWorker.getType() }), VoidType
				.v(), Modifier.PUBLIC);
		frameClass.addMethod(frameExecSlow);
		// execute(Worker) resumes the method by calling the slow clone with (worker, this frame).
		// For instance methods, the receiver is read back from this$0.
		JimpleBody execBody = Jimple.v().newBody(frameExecSlow);
		frameExecSlow.setActiveBody(execBody);
		// add exceptions
		frameExecSlow.addException(habHFSpawnFrameStolenException);
	
		// create a local generator for exec method
		LocalGenerator lg = new LocalGenerator(execBody);

		// add "this" reference
		Local execThis = Jimple.v().newLocal("this",
				frameClass.getType());
		execBody.getLocals().add(execThis);
		execBody.getUnits().add(
				Jimple.v().newIdentityStmt(execThis,
						Jimple.v().newThisRef(frameClass.getType())));

		// add Worker structure
		Local worker = Jimple.v().newLocal("worker",
				habHFWorker.getType());
		execBody.getLocals().add(worker);
		execBody.getUnits().add(
				Jimple.v().newIdentityStmt(worker,
						Jimple.v().newParameterRef(
								habHFWorker.getType(), 0)));


		// NOTE: no "scope" locals added for intermediate frame

		if (fcMethod.isStatic()) {
			InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
					Jimple.v().newStaticInvokeExpr(
							scMethod.makeRef(), worker, execBody.getThisLocal()));
			execBody.getUnits().add(invokeStmt);
		} else {
			// recover the outer this instance from this$0
			Local outerObject = lg.generateLocal(declClass.getType());
			AssignStmt assignStmt = Jimple.v().newAssignStmt(outerObject,
					Jimple.v().newInstanceFieldRef(execThis,
							frameThisOuter.makeRef()));
			execBody.getUnits().add(assignStmt);

			InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
					Jimple.v().newVirtualInvokeExpr(outerObject,
							scMethod.makeRef(), worker, execThis));
			execBody.getUnits().add(invokeStmt);
		}

		// add return statement
		Stmt retStmt = Jimple.v().newReturnVoidStmt();
		execBody.getUnits().add(retStmt);

		return frameExecSlow;
	}

	public Local addLocalParamRefStmt(Body body, String name, Type paramType,
			int paramID) {

		Local newLocal = Jimple.v().newLocal(name, paramType);

		body.getLocals().add(newLocal);

		// insert parameter ref statement
		// find "thisStmt" first
		Stmt thisStmt = null;
		// The new identity goes right after a leading this identity, otherwise first, so it
		// becomes the first parameter binding.
		if (body.getUnits().size() > 0) {
			thisStmt = (Stmt) body.getUnits().getFirst();
		}
		if (thisStmt != null && thisStmt instanceof IdentityStmt
				&& ((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef) {
			body.getUnits().insertAfter(
					Jimple.v().newIdentityStmt(newLocal,
							Jimple.v().newParameterRef(paramType, paramID)),
					thisStmt);
		} else {
			body.getUnits().addFirst(
					Jimple.v().newIdentityStmt(newLocal,
							Jimple.v().newParameterRef(paramType, paramID)));
		}

		return newLocal;
	}

	/**
	 * increase all parameter ref number
	 * 
	 * @param method
	 */
	protected void incParamRef(SootMethod method) {
		Body body = method.getActiveBody();
		// Shifts the first paramCount parameter identities by one; for foo(int a, Object b),
		// @parameter0 and @parameter1 become 1 and 2. The assert runs only when assertions are
		// enabled.
		int paramCount = method.getParameterCount();
		Iterator unitIter = body.getUnits().iterator();
		while (paramCount > 0) {
			// if no parameters then we are in trouble
			assert unitIter.hasNext();

			// check identity statement for parameter ref
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt) {
				IdentityStmt identityStmt = (IdentityStmt) stmt;
				Value value = identityStmt.getRightOp();
				if (value instanceof ParameterRef) {
					ParameterRef paramRef = (ParameterRef) value;
					paramRef.setIndex(paramRef.getIndex() + 1);
					paramCount--;
				}
			}
		}
	}

	/**
	 * increase the parameter ref numbers starting at fromParam
	 * 
	 * @param method
	 * @param fromParam
	 */
	protected void incParamRef(SootMethod method, int fromParam) {
		// Example with fromParam 1: @parameter0 stays, @parameter1 becomes 2, and @parameter2
		// becomes 3.
		Body body = method.getActiveBody();
		Iterator unitIter = body.getUnits().iterator();
		while (unitIter.hasNext()) {
			// check identity statement for parameter ref
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt) {
				IdentityStmt identityStmt = (IdentityStmt) stmt;
				Value value = identityStmt.getRightOp();
				if (value instanceof ParameterRef) {
					ParameterRef paramRef = (ParameterRef) value;
					if (paramRef.getIndex() >= fromParam) {
						paramRef.setIndex(paramRef.getIndex() + 1);
					}
				}
			}
		}
	}

	public boolean isUserSpecifiedLocal(Local local) {
		// locals whose names start with '$' are generated
		if (local.getName().charAt(0) == '$') {
			return false;
		}
		return true;
	}

	public boolean isThisParameter(Local local) {
		if (local.getName().equals("this")) {
			return true;
		}
		return false;
	}

	public boolean isThrowableObject(Local local) {
		// Matches only the exact type java.lang.Throwable, not its subclasses.
		if (local.getType().equals(RefType.v("java.lang.Throwable"))) {
			return true;
		}
		return false;
	}

	public boolean isLocalNeededInFrame(Local local) {
		if (isThisParameter(local)) {
			return false;
		}
		if (isThrowableObject(local)) {
			return false;
		}
		// Excludes the "$worker" locals added for fast clones and extracted execute methods.
		if(local.getType() == habHFWorker.getType()){
			return false;
		}
		return true;
	}

	public Local addLocalAndParamRefStmt(Body body, String name,
			Type paramType, int paramNum) {
		Local newLocal = addLocal(body, name, paramType);

		addParamRefStmt(body, newLocal, paramType, paramNum);

		return newLocal;
	}

	public Local addLocalAndThisRefStmt(Body body, String name, RefType rType) {
		Local thisLocal = addLocal(body, name, rType);
		addThisRefStmt(body, thisLocal, rType);
		return thisLocal;
	}

	public Local addLocal(Body body, String name, Type type) {
		Local newLocal = Jimple.v().newLocal(name, type);
		body.getLocals().add(newLocal);
		return newLocal;
	}

	public void addParamRefStmt(Body body, Local leftOp, Type paramType,
			int paramNum) {

		// insert parameter ref statement
		// find "thisStmt" first
		Stmt thisStmt = null;
		if (body.getUnits().size() > 0) {
			thisStmt = (Stmt) body.getUnits().getFirst();
		}
		if (thisStmt != null && thisStmt instanceof IdentityStmt
				&& ((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef) {
			body.getUnits().insertAfter(
					Jimple.v().newIdentityStmt(leftOp,
							Jimple.v().newParameterRef(paramType, paramNum)),
					thisStmt);
		} else {
			body.getUnits().addFirst(
					Jimple.v().newIdentityStmt(leftOp,
							Jimple.v().newParameterRef(paramType, paramNum)));
		}
	}

	public void addThisRefStmt(Body body, Local leftOp, RefType rType) {
		// Put at the front; an identity added later with addParamRefStmt lands right after it.
		body.getUnits().addFirst(
				Jimple.v().newIdentityStmt(leftOp,
						Jimple.v().newThisRef(rType)));
	}
}
