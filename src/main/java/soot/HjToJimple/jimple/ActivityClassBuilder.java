/*
 * Generates the Jimple that lowers Habanero tasks and finish blocks: a per-spawn link class that
 * gathers phaser registrations, the task class's constructor and readiness method, the spawn-site
 * statements, the try/finally scaffolding around a finish, and the task's return path. The
 * constructor resolves the runtime classes and methods once from the Soot Scene, and the other
 * methods reuse those references. A spawn is assembled in order: handlePhasers fills runtimeStmts
 * and linkClassParams, createCondIsHjTaskReadyMethod can fill classParams with the outer locals
 * the task reads, and createInitMethod and createRuntimeStmts both walk classParams.keySet().
 * Because those last two walk the same map, the constructor's parameter order matches the call's
 * argument order as long as the map is not changed between the two calls.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import soot.Body;
import soot.BooleanType;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.factory.HjClassFactory;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.Phaser;
import soot.HjToJimple.util.Place;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Trap;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.BinopExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.ConditionExpr;
import soot.jimple.FieldRef;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.NewExpr;
import soot.jimple.NullConstant;
import soot.jimple.ParameterRef;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.tagkit.EnclosingTag;
import soot.tagkit.SyntheticTag;
import soot.util.HashChain;

/**
 * Statement and class builder shared through a singleton. Every SootClass and SootMethod field
 * below is set in the constructor by an exact-signature lookup, so the Scene must already hold
 * these classes with matching members before the first call to v().
 */
public class ActivityClassBuilder {

	/** Reference to the Habanero Runtime class. */
	public SootClass hjRTClass;

	/** Reference to the Habanero Place class. */
	public SootClass hjLPlaceClass;	

	/** Reference to the Habanero phaser class */
	public SootClass phaserClass;
	
	/**
	 * Runtime phaser implementation; the builder resolves its static PhaserModeToImplMode
	 * conversion here.
	 */
	public SootClass rtPhaserClass;

	/**
	 * Abstract phaser type returned by getPhaser and taken as the first argument of the
	 * PhaserRegMode constructor.
	 */
	public SootClass langPhaserClass;
	
	/** Reference to the Habanero phaser registration mode class */
	public SootClass phaserRMClass;	
	
	/**
	 * Superclass of each generated link class, so a link instance is itself the list of phaser
	 * registrations; also the owner of add and addAll.
	 */
	public SootClass javaLinkedListClass;

	/**
	 * Type of each mode parameter of a link class constructor, paired with the phaser parameter
	 * before it.
	 */
	public SootClass phaserModeClass;

	/**
	 * Nested Mode type of the runtime phaser; it is the result of PhaserModeToImplMode and the
	 * second PhaserRegMode constructor argument.
	 */
	public SootClass phaserImplModeClass;
	
	/** Reference to the Java Object class */
	public SootClass javaObjectClass;

	/** Reference to the Oracle Java Collection class */
	public SootClass javaCollectionClass;

	/** Reference to the WSH Activity class */
	public SootClass hjActivityClass;

	/** Reference to the Oracle Java List class */
	public SootClass javaListClass;
	
	/** Reference to the Java Throwable class */
	public SootClass hjThrowableClass;
	
	/** Reference to the Habanero point class. */
	public SootClass hjPointClass;

	/** Reference to the Oracle Java Iterator class */
	public SootClass javaIterClass;
	
	/** Reference to the Habanero region class. */
	public SootClass hjRegionClass;

	/** Reference to the Habanero region factory class. */
	public SootClass hjRegionFactoryClass;

	/** Reference to the Habanero distribution class. */
	public SootClass hjDistClass;	
	
	/** Reference to the Habanero array class. */
	public SootClass hjArrayClass;
	/**
	 * Runtime.getCurrentActivity() with no parameters, returning hj.lang.activity.
	 */
	public SootMethod getCurrentActivityMethod;
	
	/**
	 * No-argument getPhaser on hj.lang.phaser; the link constructor calls it on each phaser
	 * parameter to reach the abstract phaser.
	 */
	public SootMethod getPhaserMethod;
	
	/**
	 * Static conversion from a language-level phaser mode to the runtime Mode.
	 */
	public SootMethod phaserModeToImplModeMethod;
	
	/**
	 * PhaserRegMode constructor taking (PhaserAbst, PhaserImpl$Mode).
	 */
	public SootMethod phaserRMInitMethod;
	
	/** Reference to the hj.lang.activity class */
	public SootClass hjLangActivityClass;

	/**
	 * LinkedList.add(Object) and addAll(Collection); the link constructor calls them on itself.
	 * Both return boolean, which the generated calls discard.
	 */
	public SootMethod addMethod;
	public SootMethod addAllMethod;
	/**
	 * Two overloads of Activity.checkPhaserUse: the single-registration form returns a
	 * PhaserRegMode, and that returned value is what gets added to the list. The List form returns
	 * void and is used for inherited registrations.
	 */
	public SootMethod checkPhaserUsageMethod;
	public SootMethod checkListPhaserUsageMethod;	
	
	/**
	 * Activity.pushException(Throwable); the catch block built by createFinishRTStmts calls it.
	 */
	public SootMethod pushExceptionMethod;
	
	/**
	 * Iterator and lookup methods of hj.lang.dist and java.util.Iterator: dist.iterator(),
	 * hasNext(), next() and dist.get(point) returning a place.
	 */
	public SootMethod distIterMethod;
	
	public SootMethod iterHasNextMethod;
	
	public SootMethod iterNextMethod;	
	
	public SootMethod distGetMethod;

	/**
	 * Activity.startFinish() and stopFinish(), called around a finish body by createFinishRTStmts.
	 */
	public SootMethod startFinishMethod;

	public SootMethod stopFinishMethod;
	
	public SootMethod notifyAllMethod;
	
	/**
	 * Delegates to the singleton constructor with a null Global, which that constructor does not
	 * read.
	 */
	public ActivityClassBuilder() {
		this(null);
	}
	
	/**
	 * Constructor used by the Soot singleton
	 */
	public ActivityClassBuilder(Singletons.Global g) {
		// Each getSootClass call resolves by fully qualified name; nested classes use the binary
		// '$' form, as in PhaserImpl$Mode and region$factory.
		hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
		hjLPlaceClass = Scene.v().getSootClass("hj.lang.place");
		phaserClass = Scene.v().getSootClass("hj.lang.phaser");
		rtPhaserClass = Scene.v().getSootClass("hj.runtime.wsh.PhaserImpl");
		langPhaserClass = Scene.v().getSootClass("hj.lang.PhaserAbst");
		phaserRMClass = Scene.v().getSootClass("hj.runtime.wsh.phaser.PhaserRegMode");		
		phaserModeClass = Scene.v().getSootClass("hj.lang.phaserMode");
		phaserImplModeClass = Scene.v().getSootClass("hj.runtime.wsh.PhaserImpl$Mode");
		hjActivityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");
		hjLangActivityClass = Scene.v().getSootClass("hj.lang.activity");
		hjThrowableClass = Scene.v().getSootClass("java.lang.Throwable");
		hjPointClass = Scene.v().getSootClass("hj.lang.point");
		hjRegionClass = Scene.v().getSootClass("hj.lang.region");
		hjRegionFactoryClass = Scene.v().getSootClass("hj.lang.region$factory");
		hjDistClass = Scene.v().getSootClass("hj.lang.dist");
				
		javaListClass = Scene.v().getSootClass("java.util.List");
		javaIterClass = Scene.v().getSootClass("java.util.Iterator");
		javaLinkedListClass = Scene.v().getSootClass("java.util.LinkedList");
		javaObjectClass = Scene.v().getSootClass("java.lang.Object");
		javaCollectionClass = Scene.v().getSootClass("java.util.Collection");
		
		// getPhaser is matched on its name, an empty parameter list and the PhaserAbst return
		// type, so a different declared return type would fail the lookup.
		getPhaserMethod = phaserClass.getMethod("getPhaser", Collections.EMPTY_LIST,
				langPhaserClass.getType());
		
		// A fresh list is built before each lookup so that one signature's parameter types do not
		// carry over into the next.
		List<Type> inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(phaserModeClass.getType());
		
		phaserModeToImplModeMethod = rtPhaserClass.getMethod("PhaserModeToImplMode", inputParamTypes,
				phaserImplModeClass.getType());
				
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(langPhaserClass.getType());
		inputParamTypes.add(phaserImplModeClass.getType());
		
		phaserRMInitMethod = phaserRMClass.getMethod("<init>", inputParamTypes,
				VoidType.v());
		
		getCurrentActivityMethod = hjRTClass.getMethod("getCurrentActivity",
				Collections.EMPTY_LIST, hjLangActivityClass.getType());
				
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(phaserRMClass.getType());
		
		// checkPhaserUse is overloaded. The two lookups differ in their single parameter type and
		// in their return type: PhaserRegMode yields PhaserRegMode, while List yields void.
		checkPhaserUsageMethod = hjActivityClass.getMethod("checkPhaserUse", inputParamTypes,
				phaserRMClass.getType());		

		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(javaListClass.getType());
		
		checkListPhaserUsageMethod = hjActivityClass.getMethod("checkPhaserUse", inputParamTypes,
				VoidType.v());
		
		distIterMethod = hjDistClass.getMethod("iterator", Collections.EMPTY_LIST,
				javaIterClass.getType());
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(hjPointClass.getType());
		
		distGetMethod = hjDistClass.getMethod("get", inputParamTypes,
				hjLPlaceClass.getType());
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(hjThrowableClass.getType());
		
		pushExceptionMethod = hjActivityClass.getMethod("pushException", inputParamTypes,
				VoidType.v());

		startFinishMethod = hjActivityClass.getMethod("startFinish", Collections.EMPTY_LIST,
				VoidType.v());
		
		stopFinishMethod = hjActivityClass.getMethod("stopFinish", Collections.EMPTY_LIST,
				VoidType.v());		
		
		notifyAllMethod = javaObjectClass.getMethod("notifyAll", Collections.EMPTY_LIST,
				VoidType.v());
				
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(javaObjectClass.getType());
		
		addMethod = javaLinkedListClass.getMethod("add", inputParamTypes,
				BooleanType.v());

		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(javaCollectionClass.getType());
		
		addAllMethod = javaLinkedListClass.getMethod("addAll", inputParamTypes,
				BooleanType.v());
		
		iterHasNextMethod = javaIterClass.getMethod("hasNext", Collections.EMPTY_LIST,
				BooleanType.v());
		
		iterNextMethod = javaIterClass.getMethod("next", Collections.EMPTY_LIST,
				javaObjectClass.getType());
	}

	/**
	 * Soot singleton getter
	 */
	public static ActivityClassBuilder v() {
		// Builds the instance lazily on the first call through HjSingletons; later calls return
		// that stored instance.
		return HjSingletons.get(ActivityClassBuilder.class, () -> new ActivityClassBuilder(null));
	}

	// assumes that the phasers are resolved; that is, they are named variables
	// only. ++phasers, etc are replaced by actual variables.
	public SootClass handlePhasers(List<Phaser> phaserList, Body body, List<Stmt> runtimeStmts,
			Local outerThisLocal, List<Value> linkClassParams, int innerClassCounter) {
		// An empty list is allowed and leads to the inherited-registration path below; only a null
		// list is rejected, and only when assertions are enabled.
		assert ((phaserList != null) );
		// The outer-body local generator is created only when an array-element phaser appears, so
		// bodies without one get no new locals here.
		LocalGenerator outerlg = null;
		SootClass bodyClass = body.getMethod().getDeclaringClass();
		Iterator<Phaser> phaserIter = phaserList.iterator();
				
		while (phaserIter.hasNext()) {
			Phaser phaser = phaserIter.next();
			// An array-element phaser is loaded into a fresh local, and setLocalValue swaps it in,
			// so the second loop sees only plain locals. For example, index i with offset 2 emits
			// tmp = i + 2 followed by p = arr[tmp]; with no offset, p = arr[i] is emitted
			// directly.
			if (phaser.isArrayAccess()) {
				if (outerlg == null) outerlg = new LocalGenerator(body);
				Value arrayIndex = null;
				if (phaser.getArrayOffset() != null) {
					BinopExpr binExpr = Jimple.v().newAddExpr(phaser.getArrayIndex(), phaser.getArrayOffset());
					arrayIndex = outerlg.generateLocal(IntType.v());
					runtimeStmts.add(Jimple.v().newAssignStmt((Local) arrayIndex, binExpr));
				} else {
					arrayIndex = phaser.getArrayIndex();					
				}
				ArrayRef ref = Jimple.v().newArrayRef(phaser.getArrayLocal(), 
						arrayIndex);
				Local phaserLocal1 = outerlg.generateLocal(phaserClass.getType());
				runtimeStmts.add(Jimple.v().newAssignStmt(phaserLocal1, ref));
						
				phaser.setLocalValue(phaserLocal1);
			}
		}
		
		// Link class name is the outer class name plus "Args$" and the counter; outer class Foo
		// with counter 3 gives FooArgs$3. The caller's counter keeps several link classes of one
		// outer class apart.
		SootClass linkClass = new SootClass(bodyClass.getName() + "Args$" + innerClassCounter);
		linkClass.setOuterClass(bodyClass);

		linkClass.setSuperclass(javaLinkedListClass);
		
		JimpleBody methodBody = Jimple.v().newBody();
		LocalGenerator lg = new LocalGenerator(methodBody);
		Local thisLocal = lg.generateLocal(linkClass.getType());
		List<Type> typeList = new ArrayList<Type>();
		List<Local> localPhaserList = new ArrayList<Local> ();

		// Each phaser adds two constructor parameters, the phaser at index 2k and its mode at
		// 2k+1. linkClassParams receives the matching actual values in the same order, so
		// createRuntimeStmts can pass them straight to this constructor.
		if (phaserList.size() != 0) {
			int paramCounter = 0;
			phaserIter = phaserList.iterator();
			while (phaserIter.hasNext()) {
				Phaser phaser = phaserIter.next();
				// create the local for the phaser

				linkClassParams.add(phaser.getLocalValue());
				typeList.add(phaserClass.getType());
				// create the local for the phaser mode
				linkClassParams.add(phaser.getModeValue());
				typeList.add(phaserModeClass.getType());
				
				// Phaser creation
				Local localPhaser = lg.generateLocal(phaserClass.getType());
				// Parameter indices run across both kinds: for two phasers they are phaser 0, mode
				// 1, phaser 2, mode 3.
				ParameterRef phaserParam = Jimple.v().newParameterRef(phaserClass.getType(), paramCounter);
		
				Stmt stmt = Jimple.v().newIdentityStmt(localPhaser, phaserParam);
				methodBody.getUnits().add(stmt);
				// localPhaserList alternates phaser and mode locals; the registration loop below
				// reads it two at a time and depends on that pairing.
				localPhaserList.add(localPhaser);
				paramCounter++;

				// Phaser mode creation
				Local localPhaserMode = lg.generateLocal(phaserModeClass.getType());
				ParameterRef phaserModeParam = Jimple.v().newParameterRef(phaserModeClass.getType(), paramCounter);
		
				stmt = Jimple.v().newIdentityStmt(localPhaserMode, phaserModeParam);
				methodBody.getUnits().add(stmt);
				localPhaserList.add(localPhaserMode);
				paramCounter++;
			}
		}			
	
		// Added with addFirst after the parameter identities, so the this-identity heads the body
		// ahead of them.
		methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(linkClass.getType())));
				
		SootMethod initMethod = new SootMethod("<init>", typeList, VoidType.v(), Modifier.PUBLIC);
		methodBody.setMethod(initMethod);
		initMethod.setActiveBody(methodBody);
		initMethod.setDeclaringClass(linkClass);
		linkClass.addMethod(initMethod);
		
		// Calls the no-argument LinkedList constructor on the new instance before any add or
		// addAll runs on it.
		SootMethodRef initInvoke = Scene.v().makeMethodRef(javaLinkedListClass, "<init>", Collections.EMPTY_LIST, VoidType.v(), false);
		SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(thisLocal, initInvoke, Collections.EMPTY_LIST);
		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
		methodBody.getUnits().add(invokeStmt);


		// The spawning activity is fetched once and used both for the permission checks and, with
		// no declared phasers, as the source of inherited registrations.
		Local activityLocal = lg.generateLocal(HjClassFactory.hjWshActivity().getType());		
		Stmt currentActivityStmt = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocal);				
		methodBody.getUnits().add(currentActivityStmt);

		//add phaser local to the list
		/**
		 * If no phaser declared then it inherits phasers from the parent 
		 * task thus need to register with those phasers.
		 */
		if (phaserList.size() == 0) {
			// getPhaserRegModeList is found through the class hierarchy of the WSH activity class,
			// so it may be declared on a superclass.
			SootMethod getCurrentPhaserMethod =  Util.getMethodFromCH(HjClassFactory.hjWshActivity(),
					"getPhaserRegModeList", Collections.EMPTY_LIST,
					Scene.v().getSootClass("java.util.List").getType());

			VirtualInvokeExpr vInvokeExpr = Jimple.v().newVirtualInvokeExpr(activityLocal,
					getCurrentPhaserMethod.makeRef());
			Local inheritedPhaserListLocal = 
					lg.generateLocal(Scene.v().getSootClass("java.util.List").getType());
			AssignStmt phaserListAssignStmt = Jimple.v().newAssignStmt(inheritedPhaserListLocal,
					vInvokeExpr); 

			//now check if the the phaser being added is allowed by parent
			List<Local> params = new ArrayList<Local>();						
			// The same one-element list holding the inherited list local serves as the argument
			// list for both checkPhaserUse and addAll.
			params.add(inheritedPhaserListLocal);
			VirtualInvokeExpr checkPhaserInvoke = Jimple.v()
					.newVirtualInvokeExpr(activityLocal, checkListPhaserUsageMethod.makeRef(), 
							params);
			Stmt checkPhaserStmt = Jimple.v().newInvokeStmt(checkPhaserInvoke);

			VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(thisLocal,
					addAllMethod.makeRef(), params);
			InvokeStmt addAllStmt = Jimple.v().newInvokeStmt(virtualInvoke);

			// The order is fetch, then check, then addAll, so the parent's registrations are
			// validated before they are copied into this list.
			methodBody.getUnits().add(phaserListAssignStmt);
			methodBody.getUnits().add(checkPhaserStmt);
			methodBody.getUnits().add(addAllStmt);
		}
		
		// When phasers were declared, each pair becomes one PhaserRegMode: allocate, unwrap the
		// phaser with getPhaser, convert the mode, construct, pass it through checkPhaserUse, and
		// add the checked result.
		Iterator<Local> parameterIter = localPhaserList.iterator();
		while (parameterIter.hasNext()) {
			// create PhaserRegMode
			Stmt assignStmt = null;
			StaticInvokeExpr staticInvokeExpr = null;
			Local phaserLocal = parameterIter.next();
			Local phaserLocalMode = parameterIter.next();
			
			//allocate space for phaser registration mode
			Local phaserRegModeLocal = lg.generateLocal(phaserRMClass.getType());
			// Jimple splits object creation into a new expression and a separate special invoke of
			// <init>, so the allocation must come before the constructor call emitted below.
			NewExpr newExpr = Jimple.v().newNewExpr(phaserRMClass.getType());
			assignStmt = Jimple.v().newAssignStmt(phaserRegModeLocal, newExpr);
			methodBody.getUnits().add(assignStmt);
			
			//now invoke the PhaserRegMode constructor
			Local langPhaserLocal = lg.generateLocal(langPhaserClass.getType());
			VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(phaserLocal,
					getPhaserMethod.makeRef(), Collections.EMPTY_LIST);			
			assignStmt = Jimple.v().newAssignStmt(langPhaserLocal, virtualInvoke);
			methodBody.getUnits().add(assignStmt);
			
			Local modeLocal = lg.generateLocal(phaserImplModeClass.getType());
			List params = Collections.singletonList(phaserLocalMode);
			staticInvokeExpr = Jimple.v().newStaticInvokeExpr(phaserModeToImplModeMethod.makeRef(),
					params);
			assignStmt = Jimple.v().newAssignStmt(modeLocal, staticInvokeExpr);
			methodBody.getUnits().add(assignStmt);
			
			params = new LinkedList();
			params.add(langPhaserLocal);
			params.add(modeLocal);
			invokeExpr = Jimple.v().newSpecialInvokeExpr(phaserRegModeLocal, 
					phaserRMInitMethod.makeRef(), params);

			invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
			methodBody.getUnits().add(invokeStmt);

			//check if the the phaser being added is allowed by parent
			Local checkedPhaserRMLocal = lg.generateLocal(phaserRMClass.getType());
			// The value added to the list is the one returned by checkPhaserUse, not the freshly
			// built registration.
			params = Collections.singletonList(phaserRegModeLocal);
			virtualInvoke = Jimple.v()
					.newVirtualInvokeExpr(activityLocal, checkPhaserUsageMethod.makeRef(), params);
			assignStmt = Jimple.v().newAssignStmt(checkedPhaserRMLocal, virtualInvoke); 
			methodBody.getUnits().add(assignStmt);
			
			//now add the checked phaser registration to the list
			params = Collections.singletonList(checkedPhaserRMLocal);
			virtualInvoke = Jimple.v().newVirtualInvokeExpr(thisLocal, addMethod.makeRef(), params);
			invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
			methodBody.getUnits().add(invokeStmt);
		}			
		
		
		methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());

		// The link class holds its constructor, but the builder does not put it into the Scene.
		return linkClass;
	}

	/**
	 * Field named "val$" plus the local's name, typed like the local; local r3 gives private final
	 * val$r3, tagged synthetic.
	 */
	protected SootField createField(Local l) {
		SootField field = new SootField("val$" + l.getName(), l.getType(), Modifier.FINAL | Modifier.PRIVATE);
		field.addTag(new SyntheticTag());
		return field;
	}

	/**
	 * Adds an isHjTaskReady method to the task class that binds this and returns true
	 * unconditionally.
	 */
	protected void buildIsHjTaskReadyMethod( SootClass activityClass)
	{
		JimpleBody statusMethodBody = Jimple.v().newBody();
		SootMethod statusMethod = new SootMethod("isHjTaskReady", Collections.EMPTY_LIST, BooleanType.v(), Modifier.PUBLIC);
		statusMethodBody.setMethod(statusMethod);
		statusMethod.setActiveBody(statusMethodBody);
		statusMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(statusMethod);
		Local thisLocal = new LocalGenerator(statusMethodBody).generateLocal(activityClass.getType());
		statusMethodBody.getUnits().add(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
		// The boolean result is the int constant 1, since Jimple stores booleans as int constants.
		statusMethodBody.getUnits().add(Jimple.v().newReturnStmt(IntConstant.v(1)));
	}
	
	
	/**
	 * Builds the task class constructor. It takes one parameter per key of classParams in keySet()
	 * order, plus a final link-class parameter when linkClass is given. It stores each parameter
	 * into its field, then calls the hj.runtime.wsh.Activity constructor, passing the link list
	 * only when there is one.
	 */
	public SootMethod createInitMethod(SootClass activityClass, HashMap<Local, SootField> classParams, 
			SootClass linkClass) {
		JimpleBody methodBody = Jimple.v().newBody();
		LocalGenerator lg = new LocalGenerator(methodBody);
		Local thisLocal = lg.generateLocal(activityClass.getType());		
		ArrayList typeList = new ArrayList();
		Local local;
		SootField field;
		// The parameter order comes from HashMap iteration. createRuntimeStmts walks the same map
		// the same way to build its argument list, so both sides line up only if the map is left
		// unchanged between the two calls.
		Iterator params = classParams.keySet().iterator();
		int paramCounter = 0;
		while (params.hasNext()) {
			local = (Local) params.next();
			typeList.add(local.getType());
			// The parameter type is the local's type and the stored field comes from createField
			// on that local, so the parameter and field types agree.
			createFieldInit(activityClass, methodBody, classParams.get(local), lg, thisLocal, paramCounter++);
		}		
		Local linkedListLocal = null;
		
		if (linkClass != null) {
			// The link list gets a new local and a new val$ field on the task class, and the Local
			// overload binds that same local as the parameter target.
			linkedListLocal = lg.generateLocal(linkClass.getType());
			typeList.add(linkClass.getType());

			field = createField(linkedListLocal);
			activityClass.addField(field);
			
			createFieldInit(linkedListLocal, methodBody, field, lg, thisLocal, paramCounter++);
		}		
		
		// Each createFieldInit call put its identity at the head and its store at the tail. With
		// two captured locals the body is then [id p1, id p0, store0, store1], and this addFirst
		// lifts the this-identity above them all. The super call and return come after the stores.
		methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
				
		SootMethod initMethod = new SootMethod("<init>", typeList, VoidType.v(), Modifier.PUBLIC);
		methodBody.setMethod(initMethod);
		initMethod.setActiveBody(methodBody);
		initMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(initMethod);
				
		ArrayList typesList = new ArrayList();
		ArrayList paramsList = new ArrayList();
		if (linkClass != null) {
			typesList.add(javaListClass.getType());
			paramsList.add(linkedListLocal);			
		}
		// Super constructor reference: Activity(List) when a link class exists, otherwise
		// Activity() with no arguments.
		SootMethodRef initInvoke = Scene.v().makeMethodRef(Scene.v().getSootClass("hj.runtime.wsh.Activity"), 
				"<init>", typesList, VoidType.v(), false);
		SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(thisLocal,
				initInvoke, paramsList);
		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
		methodBody.getUnits().add(invokeStmt);
				
		methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());		
		
		return initMethod;
	}
	
	/**
	 * Binds parameter paramCounter to a new local with addFirst and writes it to the field with
	 * addLast. Repeated calls therefore keep every identity before every field store, with
	 * identities in reverse call order. The activityClass argument is not read.
	 */
	protected void createFieldInit(SootClass activityClass, JimpleBody methodBody, SootField field,
			LocalGenerator lg, Local thisLocal, int paramCounter) {
		/** load the field parameters */
		ParameterRef paramRef = Jimple.v().newParameterRef(field.getType(), paramCounter);
		Local tmpLocal = lg.generateLocal(field.getType());
		Stmt assignStmt = Jimple.v().newIdentityStmt(tmpLocal, paramRef);
		assignStmt.addTag(new EnclosingTag());
		methodBody.getUnits().addFirst(assignStmt);
		FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());		
		assignStmt = Jimple.v().newAssignStmt(fieldRef, tmpLocal);
		methodBody.getUnits().addLast(assignStmt);
	}

	/**
	 * Same as the overload above, but binds the parameter to the caller's local instead of
	 * generating one.
	 */
	protected void createFieldInit(Local tmpLocal, JimpleBody methodBody, SootField field,
			LocalGenerator lg, Local thisLocal, int paramCounter) {
		/** load the field parameters */
		ParameterRef paramRef = Jimple.v().newParameterRef(field.getType(), paramCounter);
		Stmt assignStmt = Jimple.v().newIdentityStmt(tmpLocal, paramRef);
		assignStmt.addTag(new EnclosingTag());
		methodBody.getUnits().addFirst(assignStmt);
		FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());		
		assignStmt = Jimple.v().newAssignStmt(fieldRef, tmpLocal);
		methodBody.getUnits().addLast(assignStmt);
	}	
	
	/**
	 * Appends the spawn-site statements in order: build the link list, obtain the target place,
	 * allocate and construct the task, then hand it to runAsync or runAsyncWithReturn. It returns
	 * the same runtimeStmts list it was given, now extended.
	 */
	public ArrayList<Stmt> createRuntimeStmts(SootClass activityClass, SootClass linkClass, List<Value> linkClassParams, 
			Body body, HashMap<Local, SootField> classParams, Place place, Local retLocal, ArrayList<Stmt> runtimeStmts) {		
		LocalGenerator lg = new LocalGenerator(body);
		Local hjRTPlaceLocal = lg.generateLocal(hjLPlaceClass.getType());
		
		Local hjLPlaceLocal = lg.generateLocal(hjLPlaceClass.getType());
		
		Local phaserListLocal = null; 
		
		/** create an instance of the linked list if needed */
		if (linkClass != null) {
			phaserListLocal = lg.generateLocal(linkClass.getType());
			NewExpr newExpr = Jimple.v().newNewExpr(linkClass.getType());
			Stmt assignStmt = Jimple.v().newAssignStmt(phaserListLocal, newExpr);
			runtimeStmts.add(assignStmt);

			// Takes the first method of the link class, which relies on handlePhasers having added
			// the constructor as its first method.
			SootMethod initMethod = linkClass.getMethods().iterator().next();
			SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(phaserListLocal, 
					initMethod.makeRef(), linkClassParams);
			Stmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
			runtimeStmts.add(invokeStmt);
		}	
				
		// Without an explicit place, the current place is read with here() and converted with
		// asPlace into the local used for the run call. Otherwise the place value itself is used
		// and must be a Local.
		if (place == null) {
			Stmt assignStmt = HjStmtFactory.here(hjLPlaceLocal);
			runtimeStmts.add(assignStmt);
			assignStmt = HjStmtFactory.asPlace(hjRTPlaceLocal, hjLPlaceLocal);
			runtimeStmts.add(assignStmt);		
		} else {
			hjRTPlaceLocal = (Local) place.getPlaceValue();			
		}
				
		NewExpr newExpr;
		Local activityLocal = lg.generateLocal(activityClass.getType());
		newExpr = Jimple.v().newNewExpr(activityClass.getType());
		Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal, newExpr);
		runtimeStmts.add(assignStmt);
	
		ArrayList activityTypeList = new ArrayList();
		ArrayList activityParamList = new ArrayList();
		Local local;
		// Arguments follow classParams.keySet() order, mirroring createInitMethod's parameter
		// order, and the link list comes last. The reference built below therefore names the
		// constructor that method created.
		Iterator paramIter = classParams.keySet().iterator();
		while (paramIter.hasNext()) {
			local = (Local) paramIter.next();
			activityTypeList.add(local.getType());
			activityParamList.add(local);
		}
		
		// now for the phaser list
		if (phaserListLocal != null) {
			activityTypeList.add(phaserListLocal.getType());
			activityParamList.add(phaserListLocal);
		}
		SootMethodRef initInvoke = Scene.v().makeMethodRef(activityClass, 
						"<init>", 
						activityTypeList, VoidType.v(), false);
		SpecialInvokeExpr specInvokeExpr = Jimple.v().newSpecialInvokeExpr(activityLocal,
						initInvoke, activityParamList);
		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(specInvokeExpr);
		runtimeStmts.add(invokeStmt);
		//end Habanero Activity new and call to init method
	
		// hjRTPlaceLocal.runAsync(activity) and hjRTPlaceLocal.runAsyncWithReturn(activity)
		ArrayList runAsyncTypeList = new ArrayList();
		ArrayList runAsyncParamList = new ArrayList();
		runAsyncTypeList.add(Scene.v().getSootClass("hj.runtime.wsh.Activity").getType());
		runAsyncParamList.add(activityLocal);
		SootMethod runAsyncMethod = hjLPlaceClass.getMethod("runAsync", 
				runAsyncTypeList, VoidType.v());
		
		SootMethod runAsyncRetMethod = hjLPlaceClass.getMethod("runAsyncWithReturn", 
				runAsyncTypeList, Scene.v().getSootClass("hj.lang.Future").getType());
		// With a return local, runAsyncWithReturn is used and its Future is stored there;
		// otherwise the plain void runAsync call is emitted.
		if (retLocal != null) {
			
			VirtualInvokeExpr runAsyncWithRetInvoke = Jimple.v().newVirtualInvokeExpr(hjRTPlaceLocal,
					runAsyncRetMethod.makeRef(), runAsyncParamList);
			assignStmt = Jimple.v().newAssignStmt(retLocal, runAsyncWithRetInvoke);
			runtimeStmts.add(assignStmt);
			
		} else {
			VirtualInvokeExpr runAsyncInvoke = Jimple.v().newVirtualInvokeExpr(hjRTPlaceLocal,
					runAsyncMethod.makeRef(), runAsyncParamList);
			invokeStmt = Jimple.v().newInvokeStmt(runAsyncInvoke);
			runtimeStmts.add(invokeStmt);
		}		
		// End hjRTPlaceLocal.runAsync(activity)
		return runtimeStmts;
	}
	
	// places a nop + status stmt before the status label. When considering the use defs
	// we only consider those below the status label
	public SootMethod createCondIsHjTaskReadyMethod( SootClass activityClass, RegionStmt asyncRegionStmt, RegionStmt statusLabel, 
			Body body, Iterator stmtIt, HashMap<Local, SootField> classParams, ArrayList<Stmt> removeStmts, 
			Local origThisLocal) {
		// Builds isHjTaskReady by moving the outer statements that precede statusLabel into a new
		// method, redirecting their branches, and capturing any outer locals they read as fields.
		// Every statement taken from stmtIt, statusLabel included, goes into removeStmts so the
		// caller can delete it from the outer body.
		JimpleBody methodBody = Jimple.v().newBody();
		LocalGenerator lg;
		SootField field;
		Local local;
		Stmt assignStmt;		
		
		SootMethod statusMethod = new SootMethod("isHjTaskReady", Collections.EMPTY_LIST, BooleanType.v(), Modifier.PUBLIC);
		methodBody.setMethod(statusMethod);
		statusMethod.setActiveBody(methodBody);
		statusMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(statusMethod);
		lg = new LocalGenerator(methodBody);
		
		// Receiver local named "tl". When origThisLocal is given, a second local of the activity
		// type with that same name is also registered.
		Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
		methodBody.getLocals().add(thisLocal);
		
		Local newThisLocal = null;
		
		if (origThisLocal != null) {
			newThisLocal = Jimple.v().newLocal("tl", activityClass.getType());
			methodBody.getLocals().add(newThisLocal);
		}

		// Both local chains are used as membership sets: outer locals not yet in the new method
		// are the capture candidates.
		HashChain<Local> outerMethodLocals = (HashChain) body.getLocals();
		HashChain<Local> methodLocals = (HashChain) methodBody.getLocals();
		Stmt target;
		Stmt nopLabel;
		// Maps each original branch target to a nop placeholder that stands in for it as the
		// target. A pending nop is emitted just before its target when that target is reached.
		HashMap<Stmt, Stmt> branchMap = new HashMap<Stmt, Stmt>();

		
		while (stmtIt.hasNext()) {
			Stmt stmt = (Stmt) stmtIt.next();
			// For "s1: if x goto s3; s2; s3", s1 maps s3 to nop N, and on reaching s3 the loop
			// emits N and then s3, so the jump lands just before s3.
			if (branchMap.containsKey(stmt)) {
				methodBody.getUnits().add(branchMap.get(stmt));
			}
			checkUses(stmt, outerMethodLocals, methodLocals, classParams);
			checkDefs(stmt, outerMethodLocals, methodLocals, classParams);
			removeStmts.add(stmt);
			// For each branch: a target already mapped reuses its nop; a target already copied (a
			// backward jump) gets a nop inserted before it now; any other target gets a nop that
			// is emitted only if the target is reached later.
			if (stmt instanceof IfStmt) {
				target = ((IfStmt) stmt).getTarget();
				//we consider only those branches which are local to the 
				// async body. Exit will be handled later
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
				
			} else if (stmt instanceof GotoStmt) {
				target = (Stmt) ((GotoStmt) stmt).getTarget();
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
			}
			
			// statusLabel has already been scanned and recorded for removal at this point, but it
			// is not copied into the method; the scan ends there.
			if (stmt == statusLabel) break;
			methodBody.getUnits().add(stmt);		
		}
		// Every field in classParams is added to the task class, including entries the caller put
		// there before this call.
		createFields(activityClass, classParams);

		Iterator localsIter = classParams.keySet().iterator();
		// Each captured local is reloaded from its field at the head of the method. The same Local
		// objects are reused, so the moved statements read them unchanged.
		while (localsIter.hasNext()) {
			local = (Local) localsIter.next();
			field = classParams.get(local);
			FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
			assignStmt = Jimple.v().newAssignStmt(local, fieldRef);
			methodBody.getUnits().addFirst(assignStmt);
		}
						
		// Added last with addFirst, so the this-identity precedes the field loads that depend on
		// it.
		methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
		
		// The status label must carry a NopRegionExpr. Its value decides the return: a Local is
		// returned directly, and a condition becomes the branch below.
		Value statusValue = ((NopRegionExpr) statusLabel.getRegionExpr()).getNopValue();		
		if (statusValue instanceof Local) {
			methodBody.getUnits().add(Jimple.v().newReturnStmt(statusValue));
		} else if (statusValue instanceof ConditionExpr) {
			// The condition is lowered as: if cond goto A; r = 0; goto R; A: r = 1; R: return r.
			ConditionExpr condExpr = (ConditionExpr) statusValue;
			Local retLocal = lg.generateLocal(BooleanType.v());			
			AssignStmt assignStmt1 = Jimple.v().newAssignStmt(retLocal, IntConstant.v(1));
			Stmt retStmt = Jimple.v().newReturnStmt(retLocal);
			IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, assignStmt1);
			methodBody.getUnits().add(ifStmt);
			methodBody.getUnits().add(Jimple.v().newAssignStmt(retLocal, IntConstant.v(0)));
			methodBody.getUnits().add(Jimple.v().newGotoStmt(retStmt));		
			methodBody.getUnits().add(assignStmt1);
			methodBody.getUnits().add(retStmt);			
		} else if (statusValue instanceof IntConstant) {
			// A constant is assigned and returned; a constant 0 means the task can never become
			// ready, hence the console warning.
			if (((IntConstant) statusValue).value == 0) {
				System.out.println("warning: a delayed async condition has been resolved to false, it will never executes");
			}
			Local retLocal = lg.generateLocal(BooleanType.v());
			methodBody.getUnits().add(Jimple.v().newAssignStmt(retLocal, statusValue));
			methodBody.getUnits().add(Jimple.v().newReturnStmt(retLocal));
		} else {
			// Status values that are not a Local, a ConditionExpr or an IntConstant are rejected.
			throw new RuntimeException("Unsupport status label value: " + statusValue.getClass().getName());
		}
		
		return statusMethod;
		
	}
	
	/**
	 * Adds the values of classParams as fields; the keys are not read here.
	 */
	protected void createFields(SootClass activityClass, HashMap<Local, SootField> classParams) {
		Iterator fields = classParams.values().iterator();
		while (fields.hasNext()) {
			activityClass.addField((SootField) fields.next());
		}
	}



	/**
	 * Captures each used value that is an outer-body local not yet in the new method. It becomes a
	 * method local with a val$ field recorded in classParams, and a repeated use skips the local
	 * because it is then already a method local.
	 */
	protected void checkUses(Stmt s, HashChain<Local> outerMethodLocals, HashChain<Local> methodLocals, 
			HashMap<Local, SootField> classParams) {
		Object[] uses = s.getUseBoxes().toArray();
		
		for (int i = 0; i < uses.length; i++) {
			Value value = ((ValueBox) uses[i]).getValue();
			if (!methodLocals.contains(value) && outerMethodLocals.contains(value)) {
				methodLocals.add((Local) value);
				classParams.put((Local) value, createField((Local) value));
			}
		}	
	}
	
	/**
	 * Moves locals defined by the statement from the outer chain to the method chain, so later
	 * uses do not capture them as fields. Uses are checked before defs, so in x = x + 1 with x
	 * from the outer body, x is still captured.
	 */
	protected void checkDefs(Stmt s, HashChain<Local> outerMethodLocals, HashChain<Local> methodLocals, 
			HashMap<Local, SootField> classParams) {
		Object[] defs = s.getDefBoxes().toArray();
		for (int i = 0; i < defs.length; i++) {
			Value value = ((ValueBox) defs[i]).getValue();
			if (!methodLocals.contains(value) && outerMethodLocals.contains(value)) {
				methodLocals.add((Local) value);			
				outerMethodLocals.remove(value);
			}
		}				
	}

	
	/**
	 * Builds activity.stopFinish() as a standalone invoke statement.
	 */
	private Stmt callStopFinish(Local activity) {
		VirtualInvokeExpr stopFinishInvoke = Jimple.v().newVirtualInvokeExpr(activity,
				stopFinishMethod.makeRef(), Collections.EMPTY_LIST);
		return Jimple.v().newInvokeStmt(stopFinishInvoke);
	}
		
	/**
	 * Emits the frame of a finish block. predStmts ends with the try-entry nop, and the caller
	 * must place the finish body between predStmts and succStmts, because the traps span from that
	 * nop to the first successor statement.
	 */
	public void createFinishRTStmts(ArrayList<Stmt> predStmts, ArrayList<Stmt> succStmts, ArrayList<Trap> rtTraps,
			LocalGenerator lg) {
		Local activityLocal = lg.generateLocal(hjActivityClass.getType());
		Stmt currentActivityPredStmt = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocal);
		predStmts.add(currentActivityPredStmt);

		VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal,
				startFinishMethod.makeRef(), Collections.EMPTY_LIST);
		Stmt startFinishStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		predStmts.add(startFinishStmt);
		
		//we have created all the predecssor statements, now
		//generate the try block demarcation
		Stmt labelEntryTry = Jimple.v().newNopStmt();
		// labelEntryTry starts both the first and the fourth trap ranges.
		predStmts.add(labelEntryTry);

		//here stmt --- end try block marker

		//start catch block	
		Stmt labelContinue = Jimple.v().newNopStmt();
		// labelContinue is the common exit; it is added last to succStmts, and every path that
		// does not rethrow ends there.
		Stmt gotoContinue1 = Jimple.v().newGotoStmt(labelContinue);
		
		Stmt labelGotoContinue1 = gotoContinue1;
		
		CaughtExceptionRef exceptRefCatch = Jimple.v().newCaughtExceptionRef();	
		Local exceptLocalCatch = lg.generateLocal(hjThrowableClass.getType());
		Stmt assignExceptionStmtCatch = Jimple.v().newIdentityStmt(exceptLocalCatch, exceptRefCatch);

		Local activityLocalPush = lg.generateLocal(hjActivityClass.getType());
		Stmt currentActivityStmtPush = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocalPush);

		List<Local> pushExpParamList = new ArrayList<Local>();
		pushExpParamList.add(exceptLocalCatch);
		VirtualInvokeExpr pushExceptionInvoke = Jimple.v().newVirtualInvokeExpr(activityLocalPush,
				pushExceptionMethod.makeRef(), pushExpParamList);

		Stmt pushExceptionStmt = Jimple.v().newInvokeStmt(pushExceptionInvoke);

		//creating labels
		Stmt labelCatchEntry = currentActivityStmtPush;

		//here stmt --- end catch block 1

		//start exception handler block
		Stmt gotoContinue2 = Jimple.v().newGotoStmt(labelContinue);
		Stmt labelContinue2 = gotoContinue2;
		
		CaughtExceptionRef exceptRefHandler = Jimple.v().newCaughtExceptionRef();
		Local exceptLocalHandler = lg.generateLocal(hjThrowableClass.getType());
		Stmt assignExceptionStmtHandler = Jimple.v().newIdentityStmt(exceptLocalHandler, exceptRefHandler);
		
		// Shared handler of the second, third and fourth traps: it takes the exception, runs
		// stopFinish through the third finally copy, and rethrows.
		Stmt labelHandleException = assignExceptionStmtHandler;
		
		ThrowStmt throwStmt = Jimple.v().newThrowStmt(exceptLocalHandler);
		
		Stmt labelThrow = throwStmt;
				
		//here stmt --- end catch block 2

		// start block finally-1
		
		Local activityLocalFinally1 = lg.generateLocal(hjActivityClass.getType());
		
		Stmt currentActivityFinally1 = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocalFinally1);

		Local finallyActivityLocalFinally1 = activityLocalFinally1;
		
		// Three separate stopFinish copies, one for each exit path: after a pushed exception,
		// after normal completion, and before the rethrow.
		Stmt firstStopFinishStmt = callStopFinish(finallyActivityLocalFinally1);
		
		Stmt labelFinally1 = currentActivityFinally1;
		
		Stmt gotoContinueFinally1 = Jimple.v().newGotoStmt(labelContinue2);
		
		//here stmt --- end block finally 1

		// start block finally-2
		
		Local activityLocalFinally2 = lg.generateLocal(hjActivityClass.getType());
		
		Stmt currentActivityFinally2 = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocalFinally2);

		Local finallyActivityLocalFinally2 = activityLocalFinally2;
		
		Stmt secondStopFinishStmt = callStopFinish(finallyActivityLocalFinally2);

		Stmt labelFinally2 = currentActivityFinally2;
		
		Stmt gotoLabelContinue1 = Jimple.v().newGotoStmt(labelGotoContinue1);
		
		//here stmt --- end block finally-2

		//start block finally-3
		
		Local activityLocalFinally3 = lg.generateLocal(hjActivityClass.getType());
		
		Stmt currentActivityFinally3 = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocalFinally3);

		Local finallyActivityLocalFinally3 = activityLocalFinally3;
		
		Stmt thirdStopFinishStmt = callStopFinish(finallyActivityLocalFinally3);

		Stmt labelFinally3 = currentActivityFinally3;
		
		Stmt gotoThrow = Jimple.v().newGotoStmt(labelThrow);
		
		//here stmt --- end block finally-3
		
		Stmt gotoLabelFinally2 = Jimple.v().newGotoStmt(labelFinally2);
		
		// The normal exit jump marks the end of the first trap, so that trap covers exactly the
		// finish body.
		Stmt labelExitTry = gotoLabelFinally2;
		
		Stmt gotoFinally3 = Jimple.v().newGotoStmt(labelFinally3);
		
		Stmt labelGotoFinally3 = gotoFinally3;

		Stmt gotoFinally1 = Jimple.v().newGotoStmt(labelFinally1);
		
		//save the statements
		succStmts.add(gotoLabelFinally2);
		succStmts.add(gotoContinue1);
		succStmts.add(assignExceptionStmtCatch);
		succStmts.add(currentActivityStmtPush);
		succStmts.add(pushExceptionStmt);
		succStmts.add(gotoFinally1);
		succStmts.add(gotoContinue2);
		succStmts.add(labelHandleException);
		succStmts.add(gotoFinally3);
		succStmts.add(labelThrow);
		succStmts.add(currentActivityFinally1);		
		succStmts.add(firstStopFinishStmt);		
		succStmts.add(gotoContinueFinally1);		
		succStmts.add(currentActivityFinally2);
		succStmts.add(secondStopFinishStmt);		
		succStmts.add(gotoLabelContinue1);		
		succStmts.add(currentActivityFinally3);
		succStmts.add(thirdStopFinishStmt);		
		succStmts.add(gotoThrow);
		succStmts.add(labelContinue);
	
		// The order matters because the first trap in the list that covers a faulting statement
		// handles it. The first trap therefore takes body exceptions ahead of the wider fourth
		// trap, which starts at the same entry.
		rtTraps.add(Jimple.v().newTrap(hjThrowableClass, labelEntryTry, labelExitTry, assignExceptionStmtCatch));
		rtTraps.add(Jimple.v().newTrap(hjThrowableClass, labelCatchEntry, labelContinue2, labelHandleException));
		rtTraps.add(Jimple.v().newTrap(hjThrowableClass, labelGotoFinally3, labelThrow, labelHandleException));
		rtTraps.add(Jimple.v().newTrap(hjThrowableClass, labelEntryTry, labelGotoContinue1, labelHandleException));
	}
	

	/**
	 * Ends the task: with a value, hands it to setAsyncReturn first (a primitive boxed, a
	 * reference or a null constant unboxed), then appends return void.
	 */
	public void addSetValueStmts(SootClass activityClass, Body body, Value retValue,
			Local currentActivity ) {
		
		// With no value, the task body just ends with return void.
		if (retValue == null) {
			body.getUnits().add(Jimple.v().newReturnVoidStmt());
			return;
		} 

		SootClass hjObjClass = Scene.v().getSootClass("java.lang.Object");
		LocalGenerator lg = new LocalGenerator(body);
		ArrayList typeList = new ArrayList();
		typeList.add(hjObjClass.getType());
		
		// setAsyncReturn(Object) is looked up on the task class's direct superclass.
		SootMethod setResultMethod = activityClass.getSuperclass().getMethod("setAsyncReturn", typeList, VoidType.v());
		
		Local retLocal;
		Local valueLocal;
		ArrayList paramList;
		
		// A non-local value is first assigned to a fresh local of its own type, so the boxing and
		// the call below can name it.
		if (retValue instanceof Local) {
			retLocal = (Local) retValue;
		} else {
			retLocal = lg.generateLocal(retValue.getType());
			body.getUnits().add(Jimple.v().newAssignStmt(retLocal, retValue));
		}
				
		// A null constant's type is not a RefType, so null is excluded here explicitly and passed
		// unboxed. For an int local t, this emits b = new Box; b.<init>(t);
		// current.setAsyncReturn(b). Box is the class that Util.getBoxedReturnType gives for int.
		if (!(retLocal.getType() instanceof RefType) && !(retValue instanceof NullConstant)) {
			SootClass valueClass = ((RefType) Util.getBoxedReturnType(retLocal.getType())).getSootClass();
			valueLocal = lg.generateLocal(valueClass.getType());
			body.getUnits().add
			(Jimple.v().newAssignStmt(valueLocal, Jimple.v().newNewExpr(valueClass.getType())));
			
			typeList = new ArrayList();
			paramList = new ArrayList();
			typeList.add(retLocal.getType());
			paramList.add(retLocal);
			
			// The boxing constructor is matched by a single parameter of the primitive's own type.
			SootMethod initMethod = valueClass.getMethod("<init>", typeList, VoidType.v());
			body.getUnits().add
			(Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(valueLocal, initMethod.makeRef(), paramList))); 
			paramList = new ArrayList();
			paramList.add(valueLocal);			
		} else {
			paramList = new ArrayList();
			paramList.add(retLocal);
		}
				
		body.getUnits().add
		(Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(currentActivity, setResultMethod.makeRef(), paramList)));		
		body.getUnits().add(Jimple.v().newReturnVoidStmt());
	}	
	
	/**
	 * Builds a static stopIsolation call taking placeID if present, else placeIDs, else no
	 * argument. The hjRTClass parameter hides the field of the same name, so the method is looked
	 * up on the class passed in.
	 */
	public Stmt createStopIsolation(Local placeID, Local placeIDs, SootClass hjRTClass) {
		ArrayList typeList = new ArrayList();
		ArrayList paramList = new ArrayList();
		
		if (placeID != null) {
			typeList.add(placeID.getType());
			paramList.add(placeID);
		} else if (placeIDs != null) {
			typeList.add(placeIDs.getType());
			paramList.add(placeIDs);
		}
		SootMethod stopIsolationMethod = hjRTClass.getMethod("stopIsolation", typeList, VoidType.v());
		return Jimple.v().
				newInvokeStmt(Jimple.v().newStaticInvokeExpr(stopIsolationMethod.makeRef(), paramList));
	}	
}
