/*
 * Holds, in one shared instance, Soot handles for the classes, methods and field that generated
 * code refers to: java.lang.Object and Integer, the HJ language runtime and the adaptive
 * work-stealing runtime. initialize() resolves them all from the Scene in one pass and stores them
 * in fields, and every accessor only returns the stored value. initialize() must therefore run
 * after these classes are present in the Scene and before any accessor is used; until then every
 * accessor returns null.
 */
package soot.workstealing;

import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;

public class RuntimeReferences {

	private RuntimeReferences() {
	}

	/**
	 * Created eagerly; all of its fields stay null until initialize() runs.
	 */
	private static RuntimeReferences instance = new RuntimeReferences();

	/** misc. classes * */
	private SootClass JavaLangObject;
	private SootClass JavaLangInteger;
	private SootMethod integerIntValue;
	private SootMethod integerValueOf;

	/** HJ runtime classes * */
	private SootClass HjLangRuntime;
	private SootMethod runtimeAsPlace;
	private SootMethod runtimeHere;

	/** Work Stealing Runtime Classes * */
	private SootClass WSWorker;
	private SootClass WSFrame;
	private SootClass WSClosure;
	private SootClass WSFinishTreeNode;
	private SootClass WSRuntime;
	private SootClass WSBfAsyncFrame;
	private SootClass WSSpawnFrameStolenException;

	/** Work Stealing Worker methods **/
	private SootMethod workerStartFinish;
	private SootMethod workerStopFinishSlow;
	private SootMethod workerStopFinishFast;
	private SootMethod workerGetClosure;
	private SootMethod workerGetCurrentFinishScope;
	private SootMethod workerBeginMethod;
	private SootMethod workerEndMethodSlow;
	private SootMethod workerEndMethodSlowWObject;
	private SootMethod workerEndMethodFast;
	private SootMethod workerCheckActivationFrameStolen;
	private SootMethod workerPushBfAsync;

	/** Work Stealing Runtime methods **/
	private SootMethod runtimeStartWorkers;

	/** Work Stealing Frame and Closure methods **/
	private SootMethod frameSetFinishScope;
	private SootMethod closureGetCurrentFinishScope;

	/** Work Stealing ActivationFrame fields **/
	private SootField framePC;

	/**
	 * Returns the shared instance, whether or not initialize() has run yet.
	 */
	public static RuntimeReferences v() {
		return instance;
	}

	/**
	 * Calling this again repeats every lookup against the current Scene and overwrites each stored
	 * handle.
	 */
	public void initialize() {
		JavaLangObject = Scene.v().getSootClass("java.lang.Object");
		JavaLangInteger = Scene.v().getSootClass("java.lang.Integer");
		// Integer has several valueOf overloads, so valueOf is picked by its full subsignature,
		// while intValue is found by name alone.
		integerIntValue = JavaLangInteger.getMethodByName("intValue");
		integerValueOf = JavaLangInteger
				.getMethod("java.lang.Integer valueOf(int)");

		HjLangRuntime = Scene.v().getSootClass("hj.lang.Runtime");
		runtimeAsPlace = HjLangRuntime.getMethodByName("asPlace");
		runtimeHere = HjLangRuntime.getMethodByName("here");

		WSWorker = Scene.v().getSootClass("hj.runtime.wst.adaptive.Worker");
		WSClosure = Scene.v().getSootClass("hj.runtime.wst.adaptive.Closure");
		WSFinishTreeNode = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.FinishTreeNode");
		WSRuntime = Scene.v().getSootClass("hj.runtime.wst.adaptive.Runtime");
		WSFrame = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.ActivationFrame");
		WSBfAsyncFrame = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.BfAsyncFrame");
		// The handle returned as WSSpawnFrameStolenException is the class
		// hj.runtime.wst.adaptive.WorkerBlockedException.
		WSSpawnFrameStolenException = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.WorkerBlockedException");

		// getMethodByName expects exactly one method with the given name in the class; overloaded
		// names below are resolved by subsignature instead.
		workerStartFinish = WSWorker.getMethodByName("startFinish");
		workerStopFinishSlow = WSWorker.getMethodByName("stopFinishSlow");
		workerStopFinishFast = WSWorker.getMethodByName("stopFinishFast");
		workerGetCurrentFinishScope = WSWorker.getMethodByName("getCurrentFinishScope");
		workerGetClosure = WSWorker.getMethodByName("getClosure");
		runtimeStartWorkers = WSRuntime.getMethodByName("startWorkers");
		closureGetCurrentFinishScope = WSClosure.getMethodByName("getFinishScope");
		workerBeginMethod = WSWorker.getMethodByName("beginMethod");
		// Worker has two endMethodSlow overloads, so each is resolved by subsignature: one with no
		// argument and one taking an Object.
		workerEndMethodSlow = WSWorker.getMethod("void endMethodSlow()");
		workerEndMethodSlowWObject = WSWorker.getMethod("void endMethodSlow(java.lang.Object)");
		workerEndMethodFast = WSWorker.getMethodByName("endMethodFast");
		// The Unsafe lookup yields null when Worker has no such method, so
		// workerCheckActivationFrameStolen() may return null.
		workerCheckActivationFrameStolen = WSWorker.getMethodByNameUnsafe("checkActivationFrameStolen");
		workerPushBfAsync = WSWorker.getMethod("void pushBfAsync(hj.runtime.wst.adaptive.BfAsyncFrame)");

		// Handle to the pc field declared on ActivationFrame.
		framePC = WSFrame.getFieldByName("pc");
	}

	/**
	 * Accessors below perform no lookups and return whatever initialize() last stored.
	 */
	public SootClass JavaLangObject() {
		return JavaLangObject;
	}

	public SootClass JavaLangInteger() {
		return JavaLangInteger;
	}

	public SootMethod integerIntValue() {
		return integerIntValue;
	}

	public SootMethod integerValueOf() {
		return integerValueOf;
	}

	public SootClass HjLangRuntime() {
		return HjLangRuntime;
	}

	public SootMethod runtimeAsPlace() {
		return runtimeAsPlace;
	}

	public SootMethod runtimeHere() {
		return runtimeHere;
	}

	public SootClass WSWorker() {
		return WSWorker;
	}

	public SootClass WSFrame() {
		return WSFrame;
	}

	public SootClass WSClosure() {
		return WSClosure;
	}

	public SootClass WSFinishTreeNode() {
		return WSFinishTreeNode;
	}

	public SootClass WSRuntime() {
		return WSRuntime;
	}

	public SootClass WSBfAsyncFrame() {
		return WSBfAsyncFrame;
	}

	/**
	 * Returns the WorkerBlockedException class resolved in initialize().
	 */
	public SootClass WSSpawnFrameStolenException() {
		return WSSpawnFrameStolenException;
	}

	// Worker methods
	public SootMethod workerStartFinish() {
		return workerStartFinish;
	}

	public SootMethod workerStopFinishSlow() {
		return workerStopFinishSlow;
	}

	public SootMethod workerStopFinishFast() {
		return workerStopFinishFast;
	}

	public SootMethod workerGetCurrentFinishScope() {
		return workerGetCurrentFinishScope;
	}
	public SootMethod workerGetClosure() {
		return workerGetClosure;
	}

	// Runtime methods
	public SootMethod runtimeStartWorkers() {
		return runtimeStartWorkers;
	}

	// Closure methods
	public SootMethod closureGetCurrentFinishScope() {
		return closureGetCurrentFinishScope;
	}

	public SootMethod workerBeginMethod() {
		return workerBeginMethod;
	}
	
	public SootMethod workerEndMethodSlow() {
		return workerEndMethodSlow;
	}

	public SootMethod workerEndMethodSlowWObject() {
		return workerEndMethodSlowWObject;
	}

	public SootMethod workerEndMethodFast() {
		return workerEndMethodFast;
	}

	
	/**
	 * May return null, as the lookup in initialize() does not require the method to exist.
	 */
	public SootMethod workerCheckActivationFrameStolen() {
		return workerCheckActivationFrameStolen;
	}
	
	public SootMethod workerPushBfAsync() {
		return workerPushBfAsync;
	}

	// ActivationFrame fields
	public SootField framePC() {
		return framePC;
	}
	
}
