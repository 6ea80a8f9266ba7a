package soot.workstealing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import soot.ArrayType;
import soot.BooleanType;
import soot.Immediate;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SceneTransformer;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

/**
 * Scene-wide pass that rewrites finish/async blocks of application methods into frame classes run
 * by a work-stealing runtime. A single instance is used and its state is reset on every run.
 */
public class FinishAsyncTransformer extends SceneTransformer
{
	private Set applicationMethods;
	private Map methodTransformers;
	private boolean hasMainTransformer;
	private MethodTransformer mainTransformer;
	private Set methodsNeedingContinuations;
	private Set methodsContainingContinuations;
	
	private static FinishAsyncTransformer instance = new FinishAsyncTransformer();
	private FinishAsyncTransformer() {}
	public static FinishAsyncTransformer v() { return instance; }
	
	/**
	 * Each phase below runs over every collected method before the next phase starts, because
	 * later phases rely on the clones and frame classes made earlier for callees as well.
	 * Reordering the loops or merging them per method would break this.
	 */
	protected void internalTransform(String phaseName, Map options)
	{
		/* Initialize RuntimeReferences class to generate references to all
		 * classes required by this transformation */
		RuntimeReferences.v().initialize();
		
		/* Initializations */
		applicationMethods = new HashSet();
		methodTransformers = new HashMap();
		hasMainTransformer = false;
		methodsNeedingContinuations = new HashSet();
		methodsContainingContinuations = new HashSet();
		
		/* For every application class, create a Method Transformer to transform every appropriate method
		 * Also extract the Method Transformer for the main method */
		Iterator getClassesIt = Scene.v().getApplicationClasses().iterator();
		while(getClassesIt.hasNext())
		{
			SootClass appClass = (SootClass)getClassesIt.next();
			
			Iterator getMethodsIt = appClass.getMethods().listIterator();
			while(getMethodsIt.hasNext())
			{
				SootMethod sMethod = (SootMethod)getMethodsIt.next();
	
				// A method skipped here gets no transformer, so getMethodTransformer throws if it
				// is later asked for.
				if(doesMethodNeedTransformation(sMethod))
				{
					SootClass superClass = appClass.getSuperclass();
					
					/* Skip methods whose concrete definition is being inherited */
					if( isMethodConcreteInClass(sMethod,superClass) )
					{
						continue;
					}
					
					/* If a method needs transformation, create a Method Transformer for it */
					addApplicationMethod(sMethod);
					MethodTransformer mT = new MethodTransformer(sMethod);
					addMethodTransformer(sMethod,mT);
					
					/* Extract the Method Transformer for the main method separately for later use;
					 * the main class's own main wins, since the new main goes into that class */
					if( isMainMethod(sMethod) && (!hasMainTransformer
							|| (Scene.v().hasMainClass() && appClass == Scene.v().getMainClass())) )
					{
						mainTransformer = mT;
						hasMainTransformer = true;
					}
				}		
			}
		}
		
		collectMethodsNeedingContinuations();
		
		/* Create identity statements for the locals of every method to be transformed. */
		Iterator methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.identityLocals();
		}
		
		/* Clone a new method with 'finish asyncs' for every such method in the application */
		methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.generateClones();
		}
		
		/* Generate a Frame Class for every method that is to be transformed. */
		methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.generateFrameClass();
		}
		
		// Transform every 'finish asyncs' block within a method.
		methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.transformFinishAsyncs();
		}
		
		/* Generate methods for Frame classes */
		methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.generateFrameClassMethods();
		}
		
		/* Clean up method declarations in the original class */
		methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.cleanupMethodDeclarations();
		}
		
		methodsIt = methodsNeedingContinuations.iterator();
		/* Remove unwanted Hj method calls */
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.removeUnwantedHjMethodCalls();
		}
		
		/* Checks the final transformed code for anomalies if any */
		methodsIt = methodsNeedingContinuations.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			MethodTransformer mT = getMethodTransformer(sMethod);
			mT.validateAllMethods();
		}
		
		/* Generate the new main function */
		if( methodsNeedingContinuations.iterator().hasNext() )
		{
			generateMainFunc( Scene.v().getMainClass() );
		}
	}
	
	public void addApplicationMethod(SootMethod sMethod)
	{
		applicationMethods.add(sMethod);
		return;
	}
	
	public boolean isApplicationMethod(SootMethod sMethod)
	{
		return applicationMethods.contains(sMethod);
	}
	
	/**
	 * The first transformer registered for a method wins; later ones are ignored.
	 */
	public void addMethodTransformer(SootMethod sMethod, MethodTransformer mTrans)
	{
		if( !methodTransformers.containsKey(sMethod) )
		{
			methodTransformers.put(sMethod,mTrans);
		}
	}
	
	public MethodTransformer getMethodTransformer(SootMethod sMethod)
	{
		if( !methodTransformers.containsKey(sMethod) )
		{
			throw new RuntimeException("No Transformer present for method : "+sMethod.getName());
		}
		return (MethodTransformer)methodTransformers.get(sMethod);
	}
	
	public boolean isAConstructor(SootMethod sMethod)
	{
		if( (sMethod.getName()).equals("<init>") )
		{
			return true;
		}
		return false;
	}
	
	public boolean isMainMethod(SootMethod sMethod)
	{
		// Matches on the subsignature only, so a static or instance method with this shape
		// qualifies alike.
		return sMethod.getSubSignature().equals( "void main(java.lang.String[])" );
	}
	
	/**
	 * This method is used to take a decision on whether the parameter method needs transformation or not.
	 * Currently, it returns true if the method is not a constructor and if the method has an active body.
	 */
	public boolean doesMethodNeedTransformation(SootMethod sMethod)
	{
		/* Skip constructors */
		if( isAConstructor(sMethod) )
		{
			return false;
		}
		
		/* Skip methods without a defined body */
		if( !sMethod.hasActiveBody() )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Generates a new public static main method that reads an optional
	 * "--nproc N" prefix from the arguments (defaulting to 2 workers, or 1 if N
	 * is not a number), creates the work-stealing runtime, builds the frame of
	 * the original main method with the remaining arguments and starts the
	 * workers on it.
	 */
	public void generateMainFunc(SootClass sClass)
	{
	    if(!hasMainTransformer)
	    {
	    	throw new RuntimeException("Could not find main function");
	    }
	    generateMainFunc(sClass, mainTransformer.frameClass(), mainTransformer.frameConstructor());
	}

	/**
	 * The same main, starting the workers on a frame of mainFrameClass that mainFrameConstructor
	 * makes from the arguments.
	 */
	public void generateMainFunc(SootClass sClass, SootClass mainFrameClass, SootMethod mainFrameConstructor)
	{
		/* Generate the main function without a body */
		SootMethod sMethod = new SootMethod("main",
				Arrays.asList(new ArrayType[]{ArrayType.v(RefType.v("java.lang.String"), 1)}),
                VoidType.v(), Modifier.PUBLIC | Modifier.STATIC);
		
		/* Generate a Jimple Body and set it as the active body of the main function */
		JimpleBody body = Jimple.v().newBody(sMethod);
		sMethod.setActiveBody(body);
		
		/* Add the main function to the specified class */
		System.out.println("Add method to class: "+sClass);
		sClass.addMethod(sMethod);
		
		/* Add statements to the main function */
		Local args = GenJimple.v().addLocalAndParameterRefStmt(body, "args",sMethod.getParameterType(0), 0);
		
		Local numProc = Jimple.v().newLocal("numProc", IntType.v());
		body.getLocals().add(numProc);
	    body.getUnits().add(Jimple.v().newAssignStmt(numProc, IntConstant.v(0)));
		
		Local argsLength = Jimple.v().newLocal("argsLength", IntType.v());
		body.getLocals().add(argsLength);
	    Stmt argsLengthSt = Jimple.v().newAssignStmt(argsLength, Jimple.v().newLengthExpr(args));
	    body.getUnits().add(argsLengthSt);
		
		Local arg0 = Jimple.v().newLocal("arg0", RefType.v("java.lang.String"));
		body.getLocals().add(arg0);
	    // args[0] is read before any length check, so an empty argument array fails here.
	    body.getUnits().add(Jimple.v().newAssignStmt(arg0, Jimple.v().newArrayRef(args, IntConstant.v(0))));
		
		Local equalsCondition = Jimple.v().newLocal("equalsCondition", BooleanType.v());
		body.getLocals().add(equalsCondition);
	    Stmt equalsConditionSt = Jimple.v().newAssignStmt(equalsCondition, 
	    		Jimple.v().newVirtualInvokeExpr(
	    				arg0, 
	    				Scene.v().getSootClass("java.lang.String").getMethod("boolean equals(java.lang.Object)").makeRef(), 
	    				StringConstant.v("--nproc")));
	    body.getUnits().add(equalsConditionSt);
	    
		Local arg1 = Jimple.v().newLocal("arg1", RefType.v("java.lang.String"));
		body.getLocals().add(arg1);
	    body.getUnits().add(Jimple.v().newAssignStmt(arg1, Jimple.v().newArrayRef(args, IntConstant.v(1))));
	    
	    Stmt assignStParse = Jimple.v().newAssignStmt(numProc, 
	    		Jimple.v().newStaticInvokeExpr(Scene.v().getSootClass("java.lang.Integer").getMethod("int parseInt(java.lang.String)").makeRef(), arg1));
	    body.getUnits().add(assignStParse);
	    
	    Local restArgsLength = Jimple.v().newLocal("restArgsLength", IntType.v());
	    body.getLocals().add(restArgsLength);
	    // For example, "--nproc 4 x y" gives 4 - 2 = 2 remaining arguments, which are copied
	    // starting at index 2.
	    body.getUnits().add(Jimple.v().newAssignStmt(restArgsLength, Jimple.v().newSubExpr(argsLength, IntConstant.v(2))));
	    
	    Local restArgs = Jimple.v().newLocal("restArgs", sMethod.getParameterType(0));
	    body.getLocals().add(restArgs);
	    body.getUnits().add(Jimple.v().newAssignStmt(restArgs, 
	    		Jimple.v().newNewArrayExpr(RefType.v("java.lang.String"), restArgsLength)));
	    
	    body.getUnits().add(Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(
	    		Scene.v().getSootClass("java.lang.System").getMethodByName("arraycopy").makeRef(),
	    		Arrays.asList(new Immediate[]{args, IntConstant.v(2), restArgs, IntConstant.v(0), restArgsLength}))));
	    
	    Stmt argsAssignSt = Jimple.v().newAssignStmt(args, restArgs);
	    body.getUnits().add(argsAssignSt);
	    
	    Local numberFormatExcep = Jimple.v().newLocal("numberFormatException", RefType.v("java.lang.NumberFormatException"));
	    body.getLocals().add(numberFormatExcep);
	    // This is the handler of the trap added at the end. It is reached only by an exception;
	    // the goto before it skips it on normal flow.
	    Stmt caughtExcepSt = Jimple.v().newIdentityStmt(numberFormatExcep, Jimple.v().newCaughtExceptionRef());
	    body.getUnits().add(caughtExcepSt);

	    Stmt assignSt1 = Jimple.v().newAssignStmt(numProc, IntConstant.v(1));
	    body.getUnits().add(assignSt1);
	    Stmt thenLastSt = assignSt1;
	    
	    // This is the target of both if statements, and it falls through to the runtime creation.
	    Stmt assignSt2 = Jimple.v().newAssignStmt(numProc, IntConstant.v(2));
	    body.getUnits().add(assignSt2);
	    
	    // Inserted after the length assignment so the length is known before args[0] is read.
	    Stmt firstIfSt = Jimple.v().newIfStmt(Jimple.v().newLtExpr(argsLength, IntConstant.v(2)), assignSt2);
	    body.getUnits().insertAfter(firstIfSt, argsLengthSt);
	    
	    Stmt secondIfSt = Jimple.v().newIfStmt(Jimple.v().newEqExpr(equalsCondition, IntConstant.v(0)), assignSt2);
	    body.getUnits().insertAfter(secondIfSt, equalsConditionSt);
	    
	    Local runtime = Jimple.v().newLocal("runtime", RuntimeReferences.v().WSRuntime().getType());
	    body.getLocals().add(runtime);
	    Stmt newRuntimeSt = Jimple.v().newAssignStmt(runtime, Jimple.v().newNewExpr( RuntimeReferences.v().WSRuntime().getType() ));
	    body.getUnits().add(newRuntimeSt);
	    Stmt gotoSt = Jimple.v().newGotoStmt(newRuntimeSt);
	    // On a successful parse, jumps over the handler and the default to runtime creation.
	    body.getUnits().insertAfter(gotoSt, argsAssignSt);
	    
	    body.getUnits().add(
	    		Jimple.v().newInvokeStmt(
	    				Jimple.v().newSpecialInvokeExpr(
	    						runtime,
	    						RuntimeReferences.v().WSRuntime().getMethod("void <init>(int,boolean,boolean)").makeRef(),
	    						Arrays.asList(new Immediate[]{numProc,IntConstant.v(0),IntConstant.v(0)}))    						
	    				));

	    // After the handler sets numProc to 1, jumps past the default of 2.
	    body.getUnits().insertAfter(Jimple.v().newGotoStmt(newRuntimeSt), thenLastSt);
	    
	    Local mainFrame = Jimple.v().newLocal("mainFrame",mainFrameClass.getType());
	    body.getLocals().add(mainFrame);
	    body.getUnits().add(Jimple.v().newAssignStmt(mainFrame, Jimple.v().newNewExpr( mainFrameClass.getType() ) ));
	    
	    body.getUnits().add( 
	    		Jimple.v().newInvokeStmt(
	    				Jimple.v().newSpecialInvokeExpr(mainFrame,mainFrameConstructor.makeRef(),args))
	    		);
	    
	    body.getUnits().add(
	    		Jimple.v().newInvokeStmt(
	    				Jimple.v().newVirtualInvokeExpr(runtime, RuntimeReferences.v().runtimeStartWorkers().makeRef(),mainFrame))
	    		);
	    
	    // The trap covers the units from the length read up to, but not including, the goto after
	    // the argument copy, so it covers the parse and the copy.
	    body.getTraps().add(Jimple.v().newTrap(Scene.v().getSootClass("java.lang.NumberFormatException"),argsLengthSt,gotoSt,caughtExcepSt));
	    
	    body.getUnits().add(Jimple.v().newReturnVoidStmt());
	}
	
	public void printClassDetails(SootClass sClass)
	{
		System.out.println("Class : "+sClass.toString());
		System.out.println("Methods : ");
		
		Iterator methodIt = sClass.methodIterator();
		while(methodIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodIt.next();
			System.out.println("   "+sMethod.toString());
			System.out.println("   Locals : ");
			
			Iterator localIt = sMethod.getActiveBody().getLocals().iterator();
			while(localIt.hasNext())
			{
				Local local = (Local) localIt.next();
				System.out.println("      "+local.toString()+" : "+local.getType().toString());
			}
			System.out.println("   Units : ");
			
			Iterator unitIt = sMethod.getActiveBody().getUnits().iterator();
			while(unitIt.hasNext())
			{
				Unit unit = (Unit) unitIt.next();
				System.out.println(unit.toString());
			}
			
			System.out.println();
			System.out.println(" Checking use boxes");
			Iterator vbIt = sMethod.getActiveBody().getUseBoxes().iterator();
			while(vbIt.hasNext())
			{
				ValueBox vb = (ValueBox) vbIt.next();
				System.out.println("  Value = "+vb.getValue().toString()+" : "+vb.getValue().getType().toString());
			}
		}
	}
	
	/**
	 * A local that is named <identifier> instead of $<identifier>.
	 * If the first character is $, it's a Jimple-introduced local variable.
	 */
	public boolean isAUserSpecifiedLocal(Local local)
	{
		// Throws when the local's name is empty.
		if( (local.getName()).charAt(0) == '$' )
		{
			return false;
		}
		return true;
	}
	
	public boolean isTheThisParameter(Local local)
	{
		if( (local.getName()).equals("this") )
		{
			return true;
		}
		return false;
	}
	
	public boolean isAThrowableObject(Local local)
	{
		// Matches only the exact type java.lang.Throwable, not its subclasses.
		if((local.getType()).equals( RefType.v("java.lang.Throwable") ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only user-named locals go into the frame. this, Throwable locals and the worker local are
	 * always excluded.
	 */
	public boolean isLocalNeededInFrame(Local local)
	{
		if( !isAUserSpecifiedLocal(local) )
		{
			return false;
		}
		
		if( isTheThisParameter(local) )
		{
			return false;
		}
		
		if( isAThrowableObject(local) )
		{
			return false;
		}
		
		// The type is compared by reference, which works because RefType instances are shared per
		// class name.
		if( local.getType() == RuntimeReferences.v().WSWorker().getType() )
		{
			return false;
		}
		
		return true;
	}
	
	public boolean isStartFinishMethod(SootMethod sMethod)
	{
		if( (sMethod.getName()).equals("startFinish") )
		{
			return true;
		}
		return false;
	}
	
	public boolean isStopFinishMethod(SootMethod sMethod)
	{
		if( (sMethod.getName()).equals("stopFinish") )
		{
			return true;
		}
		return false;
	}
	
	public boolean isAsyncMethod(SootMethod sMethod)
	{
		if( (sMethod.getName()).equals("runAsync") )
		{
			return true;
		}
		return false;
	}
	
	public boolean isARunHjTaskMethod(SootMethod sMethod)
	{
		if( (sMethod.getName()).equals("runHjTask") )
		{
			return true;
		}
		return false;
	}
	
	public boolean isMethodConcreteInClass(SootMethod sMethod, SootClass sClass)
	{
		if( sClass.declaresMethod( sMethod.getSubSignature() ) )
		{
			SootMethod classMethod = sClass.getMethod( sMethod.getSubSignature() );
			return classMethod.isConcrete();
		}
		return false;
	}
	
	/**
	 * A method contains a continuation if it contains a startFinish...stopFinish block. A method may
	 * also contain a continuation if it contains an asynchronously executed runAsync() block.
	 */
	public boolean containsContinuation(SootMethod sMethod)
	{
		// Only application methods with a transformer are considered, and runHjTask methods are
		// always excluded.
		if( ! isApplicationMethod(sMethod) )
		{
			return false;
		}
		
		if( isARunHjTaskMethod(sMethod) )
		{
			return false;
		}
		
		Iterator unitsIt = sMethod.getActiveBody().getUnits().iterator();
		while(unitsIt.hasNext())
		{
			Stmt st = (Stmt) unitsIt.next();
			if( st.containsInvokeExpr() )
			{
				InvokeExpr invExpr = st.getInvokeExpr();
				// Methods are matched by name only, so any method called stopFinish or runAsync
				// counts.
				if( isStopFinishMethod( invExpr.getMethod() ) )
				{
					return true;
				}
				
				if( isAsyncMethod( invExpr.getMethod() ) )
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Iterate through all methods in the application, and collect methods that need to be transformed. 
	 * Any method that contains a continuation needs transformation. Any application method, that
	 * calls another application method that contains a continuation needs a transformation also.
	 */
	public void collectMethodsNeedingContinuations()
	{
		/* Collect all application methods containing continuations */
		Iterator methodsIt = applicationMethods.iterator();
		while(methodsIt.hasNext())
		{
			SootMethod sMethod = (SootMethod) methodsIt.next();
			if( containsContinuation(sMethod) )
			{
				methodsNeedingContinuations.add(sMethod);
				methodsContainingContinuations.add(sMethod);
			}
		}
		
		/* Collect all methods that call application methods needing continuations */
		CallGraph cg = Scene.v().getCallGraph();
		// Propagates to callers until nothing changes, so a method is added if it reaches a
		// continuation through any chain of application calls. Each pass adds at least one method
		// or ends the loop, so it terminates.
		boolean change = true;
		while(change)
		{
			change = false;
			methodsIt = applicationMethods.iterator();
			while(methodsIt.hasNext())
			{
				SootMethod sMethod = (SootMethod) methodsIt.next();
				if( isARunHjTaskMethod(sMethod) )
				{
					continue;
				}
				if( methodsNeedingContinuations.contains(sMethod) )
				{
					continue;
				}

				Iterator edgeIt = cg.edgesOutOf(sMethod);
				while(edgeIt.hasNext())
				{
					Edge edge = (Edge) edgeIt.next();
					if( methodsNeedingContinuations.contains( edge.tgt() ) )
					{
						methodsNeedingContinuations.add( sMethod );
						change = true;
						break;
					}
				}
			}
		}
	}
	
	public boolean doesMethodNeedContinuation(SootMethod sMethod)
	{
		return methodsNeedingContinuations.contains(sMethod);
	}
	
	public boolean isATransformedMethod(SootMethod sMethod)
	{
		return doesMethodNeedContinuation(sMethod);
	}
	
	public boolean doesMethodContainContinuation(SootMethod sMethod)
	{
		return methodsContainingContinuations.contains(sMethod);
	}
}
