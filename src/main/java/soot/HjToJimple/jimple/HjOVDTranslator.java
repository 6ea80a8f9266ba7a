/*
 * Instruments methods of the application classes with runtime read and write checks on heap
 * accesses. internalTransform first calls initReferences to resolve the hj.lang.Runtime check
 * methods into fields. prescan then marks each method whose body writes a field or array element,
 * or reads a non-final field or an array element, by adding it as a key of annotatedMethods. A
 * second pass runs hjOVDTransform on every method. Marked methods get a local holding
 * Runtime.currentWorker(), and before each instance-field or array access a static checkRead or
 * checkWrite call built by getCheckStmt and createCheckStmt. Static-field accesses mark a method
 * but receive no call.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SceneTransformer;
import soot.Singletons;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.FieldRef;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.VirtualInvokeExpr;

public class HjOVDTranslator extends SceneTransformer
{
    public HjOVDTranslator(Singletons.Global g) {}
    /**
     * Asks HjSingletons for the instance registered under this class, passing a factory that
     * builds one with a null Global.
     */
    public static HjOVDTranslator v() { return HjSingletons.get(HjOVDTranslator.class, () -> new HjOVDTranslator(null)); }

  /**
   * Method names looked up in hj.lang.Runtime; initReferences resolves four overloads of each
   * name, told apart only by parameter list.
   */
  public static String CHECKREAD_METHODNAME = "checkRead";
  public static String CHECKWRITE_METHODNAME = "checkWrite";

  protected SootClass hjRuntimeClass;
  protected SootClass activityRunnerClass;
  protected SootClass javaLangObjectClass;
  protected SootClass hjLangObjectClass;
  protected SootClass activityClass;
  protected SootClass linkListClass;
    
    /**
     * Set by initReferences. The Obj pair takes (Object), the AR pair adds a leading
     * ActivityRunner, and the Id variants append an int index.
     */
    protected SootMethod checkReadObjMethod;
    protected SootMethod checkWriteObjMethod;

    protected SootMethod checkReadARObjMethod;
    protected SootMethod checkWriteARObjMethod;

    protected SootMethod checkReadObjIdMethod;
    protected SootMethod checkWriteObjIdMethod;

    protected SootMethod checkReadARObjIdMethod;
    protected SootMethod checkWriteARObjIdMethod;

    @Override
    protected void internalTransform(String phaseName, Map opts)
    {
        // Fills the class and check-method fields; everything below reads them.
        initReferences();

        Iterator<SootClass> classIter = Scene.v().getApplicationClasses().iterator();
    
        while (classIter.hasNext()) {
            SootClass appClass = classIter.next();

            Iterator<SootMethod> methodIter = appClass.getMethods().listIterator();
            while (methodIter.hasNext()) {
                prescan(methodIter.next());
            }
        }

        // The second pass starts only after every method has been scanned, since hjOVDTransform
        // acts only on methods that prescan put in annotatedMethods.
        classIter = Scene.v().getApplicationClasses().iterator();
    
        while (classIter.hasNext()) {
            SootClass appClass = classIter.next();

            Iterator<SootMethod> methodIter = appClass.getMethods().listIterator();
            while (methodIter.hasNext()) {
                hjOVDTransform(methodIter.next(), null, phaseName, opts);
            }
        }
    }

    protected void initReferences()
    {
        // Resolution runs once per instance; a non-null hjRuntimeClass means all fields below were
        // already set.
        if (hjRuntimeClass != null)
          return;

        hjRuntimeClass = Scene.v().getSootClass("hj.lang.Runtime");
        activityRunnerClass = Scene.v().getSootClass("hj.runtime.wsh.ActivityRunner");
        javaLangObjectClass = Scene.v().getSootClass("java.lang.Object");
        hjLangObjectClass = Scene.v().getSootClass("hj.lang.Object");
	activityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");
	linkListClass = Scene.v().getSootClass("java.util.LinkedList");

        // The parameter list (Object) selects the plain checkRead and checkWrite; getMethod must
        // find a void method with exactly these parameter types.
        ArrayList typeList = new ArrayList();
        typeList.add(javaLangObjectClass.getType());
        checkReadObjMethod = hjRuntimeClass.getMethod(CHECKREAD_METHODNAME, typeList, VoidType.v());		    
        checkWriteObjMethod = hjRuntimeClass.getMethod(CHECKWRITE_METHODNAME, typeList, VoidType.v());

        // (ActivityRunner, Object) is the variant used with the per-method worker local.
        typeList = new ArrayList();
        typeList.add(activityRunnerClass.getType());
        typeList.add(javaLangObjectClass.getType());
        checkReadARObjMethod = hjRuntimeClass.getMethod(CHECKREAD_METHODNAME, typeList, VoidType.v());		    
        typeList = new ArrayList();
        typeList.add(activityRunnerClass.getType());
        typeList.add(javaLangObjectClass.getType());
        checkWriteARObjMethod = hjRuntimeClass.getMethod(CHECKWRITE_METHODNAME, typeList, VoidType.v());

        // (Object, int) takes an object plus an element index, for array accesses.
        typeList = new ArrayList();
        typeList.add(javaLangObjectClass.getType());
        typeList.add(IntType.v());
        checkReadObjIdMethod = hjRuntimeClass.getMethod(CHECKREAD_METHODNAME, typeList, VoidType.v());
        checkWriteObjIdMethod = hjRuntimeClass.getMethod(CHECKWRITE_METHODNAME, typeList, VoidType.v());

        // (ActivityRunner, Object, int) takes worker, array and index, the form hjOVDTransform
        // emits for array elements.
        typeList = new ArrayList();
        typeList.add(activityRunnerClass.getType());
        typeList.add(javaLangObjectClass.getType());
        typeList.add(IntType.v());
        checkReadARObjIdMethod = hjRuntimeClass.getMethod(CHECKREAD_METHODNAME, typeList, VoidType.v());
        checkWriteARObjIdMethod = hjRuntimeClass.getMethod(CHECKWRITE_METHODNAME, typeList, VoidType.v());
    }

    // Marks methods that access fields or array elements so they get instrumented later.
    protected void prescan(SootMethod method)
      {
	// Being a key is the mark, so a method already present is not scanned again.
	if (annotatedMethods.containsKey(method))
	  return;

	boolean isActivityClass = false;
	SootClass superClass = method.getDeclaringClass().getSuperclass();
	if (superClass.getType().equals(activityClass.getType()) || superClass.getType().equals(linkListClass.getType()) )
	  isActivityClass = true;

	// Constructors and static initializers are never marked, so they never receive checks.
	if (method.toString().indexOf("<init>") >=0 || method.toString().indexOf("<clinit>") >=0 )
	  return;

	Body body;
	// When getActiveBody throws, the method stays unmarked and hjOVDTransform later skips it.
	try {
	  body = method.getActiveBody();
	} catch (Exception e) {
	  // no active body, e.g. an abstract method
	  return;
	}
	// Iterates a snapshot of the unit chain; the first qualifying statement marks the method and
	// ends the scan.
	Iterator unitIter = body.getUnits().snapshotIterator();
	    
	while (unitIter.hasNext()) {
	  Stmt stmt = (Stmt)unitIter.next();
        
	  if (stmt instanceof AssignStmt) {
	    AssignStmt assignStmt = (AssignStmt)stmt;
            
	    Value leftOp = assignStmt.getLeftOp();
	    Value rightOp = assignStmt.getRightOp();
            
	    // Any store to an instance field, a static field or an array element marks the method. A
	    // load marks only from a non-final field or an array element: x = this.count marks when
	    // count is not final, while a load of a final field does not.
	    if (leftOp instanceof FieldRef) {
                    
	      if (leftOp instanceof InstanceFieldRef) {
		annotatedMethods.put(method, null);
		return;
	      } else if (leftOp instanceof StaticFieldRef) {
		annotatedMethods.put(method, null);
		return;
	      }
                    
	    } else if (leftOp instanceof ArrayRef) {
	      annotatedMethods.put(method, null);
	      return;
	    } else if (rightOp instanceof FieldRef &&
		       ! ((FieldRef)rightOp).getField().isFinal()) {
                	
	      if (rightOp instanceof InstanceFieldRef) {
		annotatedMethods.put(method, null);
		return;
	      } else if (rightOp instanceof StaticFieldRef) {
		annotatedMethods.put(method, null);
		return;
	      }
	    } else if (rightOp instanceof ArrayRef) {
	      annotatedMethods.put(method, null);
	      return;
	    }
	  }
	}
      }

    protected void hjOVDTransform(SootMethod method, Local workerLocal, String phaseName, Map opts)
      {
	// Methods never marked by prescan, including constructors and bodiless ones, are left
	// untouched.
	if (!annotatedMethods.containsKey(method))
	  return;
	// A non-null value in the map means an alias is already recorded, so the method is skipped.
	if (annotatedMethods.get(method) != null)
	  return;

	    JimpleBody body = (JimpleBody)method.getActiveBody();
            LocalGenerator lg = new LocalGenerator(body);
            // Any workerLocal passed in is replaced by this fresh ActivityRunner local, so every
            // check inserted in this body shares one worker value.
            workerLocal = lg.generateLocal("ovdWorker", activityRunnerClass.getType());
            // currentWorker is found by name alone, and the result of calling it is stored in
            // ovdWorker.
            SootMethod currentWorkerMethod = Scene.v().getSootClass("hj.lang.Runtime").getMethodByName("currentWorker");
            Stmt localWorkerStmt = Jimple.v().newAssignStmt(workerLocal,  Jimple.v().newStaticInvokeExpr(currentWorkerMethod.makeRef(), new ArrayList()));
            // The call goes after the identity statements, which bind this and the parameters and
            // must open a Jimple body, so the worker is set before any checked access.
            body.getUnits().insertBefore(localWorkerStmt, body.getFirstNonIdentityStmt());

        annotatedMethods.put(method, null);

        // A snapshot keeps the checks inserted below from being visited as statements themselves.
        Iterator unitIter = body.getUnits().snapshotIterator();
            
        while (unitIter.hasNext()) {
            Stmt stmt = (Stmt)unitIter.next();
            Stmt invokeStmt = null;
                
            if (stmt instanceof AssignStmt) {
                AssignStmt assignStmt = (AssignStmt)stmt;
                    
                Value leftOp = assignStmt.getLeftOp();
                Value rightOp = assignStmt.getRightOp();
                    
                // A store to an instance field, o.f = v, gets checkWrite(ovdWorker, o) inserted
                // before it; a store to a static field gets nothing.
                if (leftOp instanceof FieldRef) {
                        
                    if (leftOp instanceof InstanceFieldRef) {
                            invokeStmt = getCheckStmt(workerLocal, (InstanceFieldRef)leftOp, false);
                    } else if (leftOp instanceof StaticFieldRef) {
			continue;
                    }
                        
                } else if (leftOp instanceof ArrayRef) {
                     // A store to an array element, a[i] = v, gets checkWrite(ovdWorker, a, i)
                     // through the three-argument overload.
                     invokeStmt = getCheckStmt(workerLocal, (ArrayRef)leftOp, false);
                } else if (rightOp instanceof FieldRef &&
                           ! ((FieldRef)rightOp).getField().isFinal()) {
                        
                    if (rightOp instanceof InstanceFieldRef) {
                            // A load from a non-final instance field, x = o.f, gets
                            // checkRead(ovdWorker, o). Final-field loads match no branch and stay
                            // unchecked.
                            invokeStmt = getCheckStmt(workerLocal, (InstanceFieldRef)rightOp, true);
                    } else if (rightOp instanceof StaticFieldRef) {
			continue;
                    }
                } else if (rightOp instanceof ArrayRef) {
                    // A load from an array element, x = a[i], gets checkRead(ovdWorker, a, i).
                    invokeStmt = getCheckStmt(workerLocal, (ArrayRef)rightOp, true);
                }
            }
		
            if (invokeStmt != null) {
                    // Inserting directly before the access makes the check run before the read or
                    // write happens.
                    body.getUnits().insertBefore(invokeStmt,stmt);
            }
        }
    }

    /**
     * Rewrites a call to a marked method so it targets that method's map value, with the worker
     * appended as the last argument. For example, virtualinvoke r.m(a) becomes virtualinvoke
     * r.<alias>(a, ovdWorker), keeping the same invoke kind. Calls to unmarked methods come back
     * unchanged.
     */
    protected InvokeExpr recreateInvokeExpr(InvokeExpr invokeExpr, Local workerLocal)	{	    	    
	SootMethod method = null;
	try {
	  // A failure to resolve the callee is swallowed, and the call is then treated as unmarked.
	  method = invokeExpr.getMethod();
	} catch (Exception e) { }

	if ( method != null && annotatedMethods.containsKey(method) ) {		    
	  SootMethod aliasMethod = annotatedMethods.get(method);
	  if ( aliasMethod == null) {		// alias method has not been generated
	    // Transforms the callee first, then reads the map again; if the entry is still null, null
	    // is returned instead of a rewritten call.
	    hjOVDTransform(method, null, "alias method generateion", null);
	    aliasMethod = annotatedMethods.get(method);
	  }
		
	  if (aliasMethod == null)
	    return null;

	  ArrayList argList = new ArrayList();
	  argList.addAll(invokeExpr.getArgs());
	  argList.add(workerLocal);
		    
	  // Instance calls reuse the original base, which must be a Local for these casts; any other
	  // invoke kind throws a RuntimeException.
	  if (invokeExpr instanceof VirtualInvokeExpr )
	    return Jimple.v().newVirtualInvokeExpr((Local) ((InstanceInvokeExpr) invokeExpr).getBase(), aliasMethod.makeRef(), argList );
	  else if (invokeExpr instanceof StaticInvokeExpr )
	    return Jimple.v().newStaticInvokeExpr(aliasMethod.makeRef(), argList );
	  else if (invokeExpr instanceof SpecialInvokeExpr )
	    return Jimple.v().newSpecialInvokeExpr((Local) ((InstanceInvokeExpr) invokeExpr).getBase(), aliasMethod.makeRef(), argList );
	  else if (invokeExpr instanceof InterfaceInvokeExpr )
	    return Jimple.v().newInterfaceInvokeExpr((Local) ((InstanceInvokeExpr) invokeExpr).getBase(), aliasMethod.makeRef(), argList );
	  else
	    throw new RuntimeException("Unsupported Invoke Expr");
	} else {
	  return invokeExpr;
	}
      }
    
    protected HashMap<String,Value> staticFieldMap = new HashMap<String,Value>();

    protected int staticFieldCount = 0;
    
    /**
     * Overloads without a worker use the (Object) and (Object, int) check methods. The field base
     * must have a reference type, or a RuntimeException is thrown.
     */
    protected Stmt getCheckStmt(InstanceFieldRef fieldRef, boolean isRead)
      {
	Value baseVal = fieldRef.getBase();
	Type baseType = baseVal.getType();
	if(baseType instanceof RefType) {
	    return createCheckStmt(fieldRef.getBase(), isRead);
	} else {
	    throw new RuntimeException("The instance field should have class reference");
	}
      }
    
    /**
     * The worker variant passes workerLocal and the field's base object to createCheckStmt.
     */
    protected Stmt getCheckStmt(Local workerLocal, InstanceFieldRef fieldRef, boolean isRead)
    {
	Value baseVal = fieldRef.getBase();
	Type baseType = baseVal.getType();
	if(baseType instanceof RefType) {
	    return createCheckStmt(workerLocal, fieldRef.getBase(), isRead);
	} else {
	    throw new RuntimeException("The instance field should have class reference");
	}
    }
    
    
    /**
     * Array checks pass both the array base and the index expression.
     */
    protected Stmt getCheckStmt(ArrayRef arrayRef, boolean isRead)
      {
	return createCheckStmt(arrayRef.getBase(),  arrayRef.getIndex(), isRead);
      }

    protected Stmt getCheckStmt(Local workerLocal, ArrayRef arrayRef, boolean isRead)
    {
	return createCheckStmt(workerLocal, arrayRef.getBase(),  arrayRef.getIndex(), isRead);
    }
    
    /**
     * The static-field overloads always throw an Error. hjOVDTransform skips static fields, so it
     * never reaches them.
     */
    protected Stmt getCheckStmt(StaticFieldRef staticFieldRef, boolean isRead)
      {
	// static fields are not supported
	throw new Error("No support now: " + staticFieldRef);
      }
    
    
    protected Stmt getCheckStmt(Local workerLocal, StaticFieldRef staticFieldRef, boolean isRead)
      {
	// static fields are not supported
	throw new Error("No support now: " + staticFieldRef);
      }
    
    
    /**
     * Each createCheckStmt builds a static invoke statement whose argument order matches its
     * method's parameter list from initReferences. isRead picks checkRead; otherwise checkWrite is
     * used.
     */
    protected Stmt createCheckStmt(Value checkValue, boolean isRead)
      {
	ArrayList<Value> params = new ArrayList<Value>();
	params.add(checkValue);
	if (isRead)
	  {
	    return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkReadObjMethod.makeRef(), params));
	  }
	else
	  {
	    return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkWriteObjMethod.makeRef(), params));
	  }
      }

    /**
     * Arguments (workerLocal, checkValue) for the (ActivityRunner, Object) overloads.
     */
    protected Stmt createCheckStmt(Local workerLocal, Value checkValue, boolean isRead)
	{
	  ArrayList<Value> params = new ArrayList<Value>();
	  params.add(workerLocal); 
	  params.add(checkValue);
	  if (isRead)
	    {
	      return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkReadARObjMethod.makeRef(), params));
	    }
	  else
	    {
	      return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkWriteARObjMethod.makeRef(), params));
	    }
	}
    
  /**
   * Arguments (checkValue, checkId) for the (Object, int) overloads.
   */
  protected Stmt createCheckStmt(Value checkValue, Value checkId, boolean isRead)
      {
	ArrayList<Value> params = new ArrayList<Value>();
	params.add(checkValue);
	params.add(checkId);
	if (isRead)
	  {
	    return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkReadObjIdMethod.makeRef(), params));
	  }
	else
	  {
	    return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkWriteObjIdMethod.makeRef(), params));
	  }
      }
    
  /**
   * Arguments (workerLocal, checkValue, checkId) for the three-parameter overloads.
   */
  protected Stmt createCheckStmt(Local workerLocal, Value checkValue, Value checkId, boolean isRead)
  {
    ArrayList<Value> params = new ArrayList<Value>();
    params.add(workerLocal); 
    params.add(checkValue);
    params.add(checkId);
    if (isRead)
      {
	return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkReadARObjIdMethod.makeRef(), params));
      }
    else
      {
	return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(checkWriteARObjIdMethod.makeRef(), params));
      }
  }

    /**
     * Keys are methods marked by prescan. A value is the alias method that recreateInvokeExpr
     * calls in its place, and it stays null until one is stored.
     */
    protected HashMap<SootMethod, SootMethod> annotatedMethods = new HashMap<SootMethod,SootMethod>();
}
