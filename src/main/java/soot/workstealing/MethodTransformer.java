package soot.workstealing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.ArrayType;
import soot.Body;
import soot.BooleanType;
import soot.IntType;
import soot.IntegerType;
import soot.Local;
import soot.Modifier;
import soot.PrimType;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.IdentityStmt;
import soot.jimple.IntConstant;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.NullConstant;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.JimpleLocal;
import soot.toolkits.graph.ExceptionalUnitGraph;
import soot.toolkits.scalar.FlowSet;
import soot.toolkits.scalar.InitAnalysis;

/**
 * Rewrites one method for the work-stealing runtime: a fast clone named "<name>Seq" that takes the
 * worker as an extra first parameter, a slow clone named "<name>Slow" taking (worker, frame) and
 * returning void, and a frame class whose fields hold the method's needed locals. The has* flags
 * guard the accessors, which throw until the matching part has been generated.
 */
public class MethodTransformer {


  private SootMethod theMethod, fastClone, slowClone;
  private SootClass declaringClass, frameClass;
  private SootMethod frameConstructor, frameExecuteSlow, frameSetReturnResult;
  private SootField frameArgsField, frameThisOuter;
  private Stmt fastCloneFrameInitSt, slowCloneFrameInitSt;
  private Body fastCloneBody, slowCloneBody;
  private Local fastCloneWorker, slowCloneWorker, fastCloneFrame, slowCloneFrame,
                slowCloneF;
  private boolean hasFastClone, hasSlowClone, hasFrameClass, hasBfFrameClass,
    finishAsyncTransformationDone;
  private Map<Local, SootField> locals2Fields, locals2bfFrameFields;
  private Map<SootField, Local> fields2Locals, bfFrameFields2Locals;
  private Map<SootClass, SootMethod> innerClassConstructors;
  private List<SootMethod> oldInnerClassConstructors;
  /**
   * Entry 0 is the slow clone's entry point; the successor of each entry becomes a tableswitch
   * target in addCodeForContinuations.
   */
  private List<Stmt> continuations;
  /**
   * PC to the fast-clone local that receives a sequential call's result; generateSetReturnResult
   * stores the returned object into that local's frame field.
   */
  private Map<Integer, Local> seqCallReturnLocals;
  /**
   * Call statement to the PC it was given; holds statements of both clones, which never collide
   * because each clone has its own statement objects.
   */
  private Map<Stmt, Integer> seqCallContinuations;
  
  /**
   * Shared by every transformer, so names built from getCount() such as "$p_7" never repeat across
   * methods.
   */
  public static int count = 0;

  public MethodTransformer(SootMethod sMethod) {
    theMethod = sMethod;
    declaringClass = theMethod.getDeclaringClass();
    hasBfFrameClass = false;
    hasFrameClass = false;
    hasSlowClone = false;
    hasFastClone = false;
    finishAsyncTransformationDone = false;
    locals2Fields = new HashMap<Local, SootField>();
    fields2Locals = new HashMap<SootField, Local>();
    locals2bfFrameFields = new HashMap<Local, SootField>();
    bfFrameFields2Locals = new HashMap<SootField, Local>();
    innerClassConstructors = new HashMap<SootClass, SootMethod>();
    oldInnerClassConstructors = new ArrayList<SootMethod>();
    continuations = new ArrayList<Stmt>();
    fastCloneFrameInitSt = null;
    slowCloneFrameInitSt = null;
    frameThisOuter = null;
    seqCallReturnLocals = new HashMap<Integer, Local>();
    seqCallContinuations = new HashMap<Stmt, Integer>();
  }

  public SootMethod fastClone() {
    if (!hasFastClone)
      throw new RuntimeException("There is no fast clone for method : " + theMethod.getName());
    return fastClone;
  }

  public Local fastCloneWorker() {
    if (!hasFastClone)
      throw new RuntimeException("There is no fast clone for method : " + theMethod.getName());
    return fastCloneWorker;
  }

  public SootMethod slowClone() {
    if (!hasSlowClone)
      throw new RuntimeException("There is no slow clone for method : " + theMethod.getName());
    return slowClone;
  }

  public Local slowCloneWorker() {
    if (!hasSlowClone)
      throw new RuntimeException("There is no slow clone for method : " + theMethod.getName());
    return slowCloneWorker;
  }

  public SootClass frameClass() {
    if (!hasFrameClass)
      throw new RuntimeException("There is no frame class for method : " + theMethod.getName());
    return frameClass;
  }

  public SootMethod frameConstructor() {
    if (!hasFrameClass)
      throw new RuntimeException("There is no frame class for method : " + theMethod.getName());
    return frameConstructor;
  }

  public boolean hasSlowClone() {
    return hasSlowClone;
  }

  public boolean hasFastClone() {
    return hasFastClone;
  }

  public boolean hasFrameClass() {
    return hasFrameClass;
  }

  public boolean hasBfFrameClass() {
    return hasBfFrameClass;
  }
  
  public boolean finishAsyncTransformationDone() {
    return finishAsyncTransformationDone;
  }

  public static int getCount() {
    // Post-increment: the first call returns 0.
    return count++;
  }
 
  public void generateClones() {
    generateFastClone();
    generateSlowClone();
  }

  /**
   * Both clones copy theMethod's active body, so this must run only after generateClones.
   */
  public void cleanupMethodDeclarations() {

    theMethod.releaseActiveBody();
    declaringClass.removeMethod(theMethod);

  }

  /**
   * The ParameterRef shift must happen while getParameterCount() still reports the original count;
   * the worker identity statement is added last so the shift never touches it.
   */
  public SootMethod generateFastClone() {
   
    fastClone = new SootMethod(theMethod.getName() + "Seq", theMethod.getParameterTypes(), theMethod.getReturnType(), theMethod.getModifiers());
    declaringClass.addMethod(fastClone);
    hasFastClone = true;

    // Clone the active body into the fast clone
    fastCloneBody = (Body)theMethod.getActiveBody().clone();
    fastClone.setActiveBody(fastCloneBody);
    
    // Add exception thrown by Async
    fastClone.addException(
        RuntimeReferences.v().WSSpawnFrameStolenException());

    // The two tasks - Increment Index in the @parameter_n Identity References for methods, and add an extra Worker Local variable
    // are done together here
    
    // Increment Index in ParameterRef Identity statements
    incrementParameterRefsInIdentityStmts(fastClone);
    
    // Add the formal parameter to the list of parameters in the method signature
    List params = new ArrayList(fastClone.getParameterTypes());
    // Worker becomes parameter 0 and the rest move up by one, e.g. (int, String) becomes (Worker,
    // int, String). The ParameterRefs were shifted above while the count was still the original
    // one; adding the type first would make that walk look for one parameter too many.
    params.add(0, RuntimeReferences.v().WSWorker().getType());
    fastClone.setParameterTypes(params);
    
    // Adding the extra Worker Local variable
    fastCloneWorker = new JimpleLocal("pWorker", RuntimeReferences.v().WSWorker().getType());
    fastCloneBody.getLocals().add(fastCloneWorker);
      
    Stmt thisStmt = null;
    // Add the Identity Statement for this worker for fast clone method
    // Check if there is a this identity statement
    if(fastCloneBody.getUnits().size() > 0) {
      thisStmt = (Stmt)fastCloneBody.getUnits().getFirst();
    }
    // Keeps the @this identity statement first in instance methods; static methods get the worker
    // identity as their first unit.
    if(thisStmt != null && thisStmt instanceof IdentityStmt && ((IdentityStmt)thisStmt).getRightOp() instanceof ThisRef) {
      // There is a this statement, so add after it
      fastCloneBody.getUnits().insertAfter(Jimple.v().newIdentityStmt(fastCloneWorker, Jimple.v().newParameterRef(RuntimeReferences.v().WSWorker().getType(), 0)), thisStmt);
    } else {
      // There is no this statement, so add at the front
      fastCloneBody.getUnits().addFirst(Jimple.v().newIdentityStmt(fastCloneWorker, Jimple.v().newParameterRef(RuntimeReferences.v().WSWorker().getType(), 0)));
    }

    return fastClone;


  }
 
  private void incrementParameterRefsInIdentityStmts(SootMethod sMethod) {
    Body body = sMethod.getActiveBody();
    
    int paramsCount = sMethod.getParameterCount();

    System.out.println("Modifying Parameter Refs in function : " + sMethod.getSignature());
    System.out.println("Parameter Count = " + paramsCount);
    Iterator unitsIt = body.getUnits().iterator();

    // Every parameter must have its identity statement in the body; if the units run out first,
    // next() throws.
    while (paramsCount > 0) {
      assert unitsIt.hasNext();
      Stmt st = (Stmt) unitsIt.next();

      if (st instanceof IdentityStmt) {
        IdentityStmt idSt = (IdentityStmt) st;
        Value rightOp = idSt.getRightOp();

        if (rightOp instanceof ParameterRef) {
          ParameterRef pRef = (ParameterRef) rightOp;
          pRef.setIndex(pRef.getIndex() + 1);
          paramsCount--;
        }
      }
    }

  }
 
  /**
   * The slow clone always returns void and takes only (worker, frame); the original parameter
   * values are read back from frame fields instead.
   */
  public SootMethod generateSlowClone() {
    slowClone = new SootMethod(theMethod.getName() + "Slow", 
			      Arrays.<Type>asList(
				      new RefType[] {RuntimeReferences.v().WSWorker().getType(), RuntimeReferences.v().WSFrame().getType()}),
			      VoidType.v(), theMethod.getModifiers());
    declaringClass.addMethod(slowClone);

    // Clone the active body into the slow clone
    slowCloneBody = (Body)theMethod.getActiveBody().clone();
    slowClone.setActiveBody(slowCloneBody);
    
    hasSlowClone = true;

    // Add exception thrown by Async
    slowClone.addException(
        RuntimeReferences.v().WSSpawnFrameStolenException());

    // Remove all the parameter Identity Statements
    Iterator unitsIt = slowCloneBody.getUnits().snapshotIterator();
    // The snapshot iterator allows removing statements while iterating.
    while(unitsIt.hasNext()) {
      Stmt st = (Stmt)unitsIt.next();
      if(st instanceof IdentityStmt) {
        Value rightOp = ((IdentityStmt)st).getRightOp();
        if(rightOp instanceof ParameterRef)
          slowCloneBody.getUnits().remove(st);
      }
    }

    // Add the extra identity statments for worker and frame
    // New Identity Statement for $f=parameter1
    slowCloneF = GenJimple.v().addLocalAndParameterRefStmt(slowCloneBody, "pFrame", RuntimeReferences.v().WSFrame().getType(), 1);
    // Indexes match the signature above: worker is parameter 0, the frame parameter 1.
    slowCloneWorker = GenJimple.v().addLocalAndParameterRefStmt(slowCloneBody, "pWorker", RuntimeReferences.v().WSWorker().getType(), 0);
    
    return slowClone;
  }

  /**
   * Requires the clones and the frame class to exist, since it uses frameClass and
   * frameConstructor. Calling it again does nothing.
   */
  public void transformFinishAsyncs() {
    
    if(finishAsyncTransformationDone)
      return;
    
    // Step 1 for the frame is to generate new instruction new frame 
    fastCloneFrameInitSt = addNewFrameLocal();
    
    // beginMethod goes after the frame constructor call, so the worker only sees an initialized
    // frame.
    addBeginMethodCall(fastCloneFrameInitSt); // Start Function
    addEndMethodCalls(fastClone, fastCloneWorker, true); // End Function
    transformFinishAsyncs(fastClone, fastCloneWorker, fastCloneFrame, true); // Start Finish and Stop Finish
    addWorkerParamToFuncCalls(fastClone, fastCloneWorker, fastCloneFrame, true);   
    
    // The cast frame local and the field-to-local copies must come before the first continuation
    // is recorded, because entry 0 is the last of those copies.
    Stmt lastAddedSt = copyFrameParamToLocal();
    lastAddedSt = addCopiesFromFrameFieldsToLocals(slowCloneBody, lastAddedSt, slowCloneFrame);
    slowCloneFrameInitSt = lastAddedSt;
    continuations.add(0, lastAddedSt); // The first continuation is the first statement in the slow clone. Since slowclone has parameter|framelocal|identity statments, so it is the next statment after them
    
    // The slow clone is rewritten only after the fast clone, so continuations recorded here follow
    // entry 0 in order.
    addEndMethodCalls(slowClone, slowCloneWorker, false);
    transformFinishAsyncs(slowClone, slowCloneWorker, slowCloneFrame, false);
    addWorkerParamToFuncCalls(slowClone, slowCloneWorker, slowCloneFrame, false);

    // Runs last: it needs every continuation and must see the slow clone after all other
    // rewriting.
    addCodeForContinuations();
    // Marking that the transformation has finished
    finishAsyncTransformationDone = true;
    
  }

  /**
   * Walks a snapshot, so the statements inserted while handling a call are not revisited.
   */
  public void transformFinishAsyncs(SootMethod sMethod, Local worker, Local frame, boolean fastVersion) {
    Body body = sMethod.getActiveBody();
    
   // PC 0 is reserved for the slow clone's entry, so numbering starts at 1. It restarts for each
   // clone, so the same source call gets the same PC in both as long as both bodies list those
   // calls in the same order.
   int currPC = 1;
    
    Iterator getStmtIt = body.getUnits().snapshotIterator();
    while(getStmtIt.hasNext()) {
      Stmt st = (Stmt)getStmtIt.next();
      if(st.containsInvokeExpr()) {
        ValueBox invExprBox = st.getInvokeExprBox();
        InvokeExpr invExpr = (InvokeExpr)invExprBox.getValue();   
        SootMethod callMethod = invExpr.getMethod();
        
        if(FinishAsyncTransformer.v().isStartFinishMethod(callMethod)) {
          handleStartFinishCall(st, body, worker);
        }
        else if(FinishAsyncTransformer.v().isStopFinishMethod(callMethod)) {
          // Before Adding Stop Finish, copy the locals into the frame fields
          Stmt prevSt = (Stmt)body.getUnits().getPredOf(st);
          // Stores go ahead of prevSt, which handleStopFinishCall removes together with st, so
          // they end up directly before the new pc store.
          addCopiesFromLocalsToFrameFields(body, prevSt, frame);
          // Each stop-finish uses up a PC; async calls use none.
          Stmt lastAddedSt = handleStopFinishCall(st, body, worker, frame, currPC);
          if(!fastVersion) {
            // only the slow clone records continuations,
            // the fast clone only uses the PC counter
            continuations.add(lastAddedSt); 
          }
          currPC++;
        }
        else if(FinishAsyncTransformer.v().isAsyncMethod(callMethod)) {
          handleAsyncCall(st, body, worker, fastVersion);  
        }
        else if(FinishAsyncTransformer.v().isATransformedMethod(callMethod)) {
          // Record a continuation PC for calls to other transformed methods
          seqCallContinuations.put(st, new Integer(currPC));
          // A sequential call to a transformed method also uses up a PC; addWorkerParamToFuncCalls
          // later looks the statement up to put the pc store before it.
          currPC++;
        }
      }
    }

  }
   
  /**
   * Redirects every call to a transformed method to that method's fast clone, with the worker
   * added as the first argument. Calls with a recorded PC also get the locals saved and frame.pc
   * set right before them.
   */
  private void addWorkerParamToFuncCalls(SootMethod sMethod, Local worker, Local frame, boolean fastVersion) {
    Body body = sMethod.getActiveBody();
    Iterator unitsIt = body.getUnits().snapshotIterator();
    // add worker local as parameter to method calls
    while(unitsIt.hasNext()) {

      Stmt st = (Stmt)unitsIt.next();
     
      if(st.containsInvokeExpr()) {
        ValueBox invExprBox = st.getInvokeExprBox();
        InvokeExpr invExpr = (InvokeExpr)invExprBox.getValue();   
        SootMethod callMethod = invExpr.getMethod();
        if(FinishAsyncTransformer.v().isATransformedMethod(callMethod)) {
        
          MethodTransformer mT = FinishAsyncTransformer.v().getMethodTransformer(callMethod);
          SootMethod thisFastClone = mT.fastClone();
          
          // Each sequential call to a transformed method gets its own continuation,
          // so that the return result can be stored depending on the PC
          if(!FinishAsyncTransformer.v().isARunHjTaskMethod(sMethod)) {
            // Statements of an inner class body are never keys here, so this branch is skipped
            // when transformInnerClass passes a null frame.
            if(seqCallContinuations.containsKey(st)) {
              int firstCont = seqCallContinuations.get(st).intValue();
              
              // add statements to update pc field in frame
              addCopiesFromLocalsToFrameFields(body, st, frame);
              // Inserted after the local stores, so the order before the call is stores, pc store,
              // call.
              updatePCInFrame(body, st, frame, firstCont);
              
              // In the slow clone the call itself is stored at index firstCont, so its successor
              // is where execution resumes for that PC.
              if(!fastVersion)
                continuations.add(firstCont, st);
              if(fastVersion) {
                // only for the fastclone record the local defined by the call
                Iterator<ValueBox> defsIt = (st.getDefBoxes()).iterator();
                // A call whose result is not assigned records nothing, and setReturnResult just
                // returns for that PC.
                if(defsIt.hasNext()) {
                  Value def = defsIt.next().getValue();
                  assert(!defsIt.hasNext());
                  assert(def instanceof Local);
                  
                  seqCallReturnLocals.put(firstCont, (Local)def);
                }
                
              }
            }
          }
          
          // The new invoke expression is built from this list, so the worker ends up as argument
          // 0, matching the fast clone's signature.
          List args = invExpr.getArgs();
          args.add(0, worker);
            
          // Invoke kinds other than these four keep pointing at the original method.
          if(invExpr instanceof InterfaceInvokeExpr) {
            InterfaceInvokeExpr iie = (InterfaceInvokeExpr)invExpr;
            invExprBox.setValue(Jimple.v().newInterfaceInvokeExpr((Local)iie.getBase(), thisFastClone.makeRef(), args));
          }
          else if(invExpr instanceof SpecialInvokeExpr) {
            SpecialInvokeExpr sie = (SpecialInvokeExpr)invExpr;
            invExprBox.setValue(Jimple.v().newSpecialInvokeExpr((Local)sie.getBase(), thisFastClone.makeRef(), args));
          }
          else if(invExpr instanceof StaticInvokeExpr) {
            invExprBox.setValue(Jimple.v().newStaticInvokeExpr(thisFastClone.makeRef(), args));
          }
          else if(invExpr instanceof VirtualInvokeExpr) {
            VirtualInvokeExpr vie = (VirtualInvokeExpr)invExpr;
            invExprBox.setValue(Jimple.v().newVirtualInvokeExpr((Local)vie.getBase(), thisFastClone.makeRef(), args));
          }
        }
      }
    }

    
  }

  /**
   * Puts an endMethodFast or endMethodSlow call before every return. The slow clone returns void,
   * so a returned value is passed to endMethodSlowWObject and the return becomes a return void.
   */
  private void addEndMethodCalls(SootMethod sMethod, Local worker, boolean fastVersion) {
    Body body = sMethod.getActiveBody();
    Iterator unitsIt = body.getUnits().snapshotIterator();
    
    while(unitsIt.hasNext()) {
      Stmt st = (Stmt)unitsIt.next();
      
      if(st instanceof ReturnVoidStmt) {
        
        // Body units are a PatchingChain, so jumps that targeted the return now reach the inserted
        // call first.
        if(fastVersion) {
          // Add worker.endMethodFast() before ReturnVoidStatement
          body.getUnits().insertBefore(Jimple.v().newInvokeStmt(
                        Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerEndMethodFast().makeRef())), st);
        }
        else {
          // Add worker.endMethodSlow() befor ReturnVoidStatement
          body.getUnits().insertBefore(Jimple.v().newInvokeStmt(
                            Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerEndMethodSlow().makeRef())), st);
        }
      }
      else if(st instanceof ReturnStmt) {
        if(fastVersion) {
          // Insert worker.endMethodFast() before ReturnStmt
          body.getUnits().insertBefore(Jimple.v().newInvokeStmt(
              Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerEndMethodFast().makeRef())), st);
        }
        else {
          // If the function returns an integer value, then convert it to an Integer object first
          Value retValue = ((ReturnStmt)st).getOp();
          // Soot's IntegerType also covers boolean, byte, short and char, so those values are
          // boxed as Integer too; long, float and double take their own box.
          Type retType = theMethod.getReturnType();
          if(retType instanceof PrimType) {
            SootMethod valueOf = retType instanceof IntegerType ? RuntimeReferences.v().integerValueOf()
                : ((PrimType) retType).boxedType().getSootClass().getMethod("valueOf", Collections.singletonList(retType), ((PrimType) retType).boxedType());
            // Create a new local variable $p_n of the box type
            Local integerObject = Jimple.v().newLocal("$p_" + getCount(), valueOf.getReturnType());
            body.getLocals().add(integerObject);
            // Add the statement $p_n = Integer.valueOf(i) (or the box's valueOf) before ReturnStmt
            body.getUnits().insertBefore(Jimple.v().newAssignStmt(integerObject, Jimple.v().newStaticInvokeExpr(valueOf.makeRef(), retValue)), st);
            // From here on the boxed local, not the primitive, is what gets passed to
            // endMethodSlowWObject.
            retValue = integerObject;
          }
          // Pass the return value to worker.endMethodSlowWObject() before the return
          body.getUnits().insertBefore(Jimple.v().newInvokeStmt(
                   Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerEndMethodSlowWObject().makeRef(), retValue)), st);
          // Replace ReturnStmt with a ReturnVoidStmt
          body.getUnits().swapWith(st, Jimple.v().newReturnVoidStmt());
        }
      }
    }
  }

  /**
   * Builds "frame = new Frame; frame.<init>(args)" ahead of the first non-identity statement and
   * returns the constructor call.
   */
  private Stmt addNewFrameLocal() {
    fastCloneFrame = GenJimple.v().addLocal(fastCloneBody, "frame",  frameClass.getType());

    JimpleBody jBody = (JimpleBody)fastCloneBody;
    
    // Identity statements must stay at the top of the body, so the frame is created after all of
    // them.
    Stmt beforeSt = jBody.getFirstNonIdentityStmt();
    
    //add newInstance Stmt new $r0
    fastCloneBody.getUnits().insertBefore(Jimple.v().newAssignStmt(fastCloneFrame, Jimple.v().newNewExpr(frameClass.getType())), beforeSt);

    //List parameters for the constructor
    List paramList = new ArrayList();
    
    // For Non-static methods the first parameter is the thisLocal
    if(!theMethod.isStatic())
      paramList.add(fastCloneBody.getThisLocal());
      
    // Starts at 1 because parameter 0 is the worker. The argument order (outer this, then original
    // parameters) must match generateFrameClassConstructorSC.
    for(int i = 1;i < fastClone.getParameterCount(); i++)
      paramList.add(fastCloneBody.getParameterLocal(i));
  
    // Create the special invocation of the constructor
    //InvokeStmt
    Stmt splInvSt = Jimple.v().newInvokeStmt(
        Jimple.v().newSpecialInvokeExpr(fastCloneFrame, frameConstructor.makeRef(),paramList));
    // Add the constructor call after the new expressions in fast-clone
    fastCloneBody.getUnits().insertBefore(splInvSt, beforeSt);
    
    // addBeginMethodCall inserts after this statement.
    return splInvSt;
    
  }

  private void addBeginMethodCall(Stmt afterSt) {
    // beginMethod is called after the frame is initialized
    JimpleBody jBody = (JimpleBody) fastCloneBody;

    Stmt virInvSt = Jimple.v().newInvokeStmt(
                Jimple.v().newVirtualInvokeExpr(fastCloneWorker, RuntimeReferences.v().workerBeginMethod().makeRef(), fastCloneFrame));
    
    jBody.getUnits().insertAfter(virInvSt, afterSt);

  }

  /**
   * Casts the generic frame parameter to this method's frame class so its fields can be accessed;
   * returns the cast.
   */
  private Stmt copyFrameParamToLocal() {
    
    
    slowCloneFrame = GenJimple.v().addLocal(slowCloneBody, "frame", frameClass.getType());
    
    JimpleBody jBody = (JimpleBody) slowCloneBody;
    Stmt beforeSt = jBody.getFirstNonIdentityStmt();

    
    // Placed after the identity statements, which must stay first.
    Stmt assignSt = Jimple.v().newAssignStmt(slowCloneFrame, Jimple.v().newCastExpr(slowCloneF, frameClass.getType()));
    slowCloneBody.getUnits().insertBefore(assignSt, beforeSt);
 
    return assignSt;

  }
  
  /**
   * Stores every local that has a frame field of the same name and type and is assigned on every
   * path to beforeSt; the verifier rejects reading one that may be unassigned. Matching is by
   * name, which is why identityLocals makes local names unique first.
   */
  private Stmt addCopiesFromLocalsToFrameFields(Body body, Stmt beforeSt, Local frame) {
    
    Iterator<Local> localIt = body.getLocals().iterator();
    FlowSet<Local> assigned = new InitAnalysis(new ExceptionalUnitGraph(body)).getFlowBefore(beforeSt);
    
    while(localIt.hasNext()) {
      Local local = localIt.next();
    
      if(frameClass.declaresField(local.getName(), local.getType()) && assigned.contains(local)) {
        SootField sField = frameClass.getField(local.getName(), local.getType());
      
        //InstanceFieldRef
        Stmt st = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(frame, sField.makeRef()), local);
        body.getUnits().insertBefore(st, beforeSt);
      }
    }

    // The last store, or the statement already before beforeSt when no local has a field.
    return (Stmt)body.getUnits().getPredOf(beforeSt);
  }
 
  /**
   * Returns the last inserted load, or afterSt when nothing was inserted.
   */
  private Stmt addCopiesFromFrameFieldsToLocals(Body body, Stmt afterSt, Local frame) {
    // Each copy is inserted directly after afterSt, so the copies end up in reverse order;
    // the last copy is the one before the original successor of afterSt
    Stmt lastSt = (Stmt)body.getUnits().getSuccOf(afterSt);

    Iterator<Local> localIt = body.getLocals().iterator();
  
    while(localIt.hasNext()) {
      Local local = localIt.next();
   
      if(frameClass.declaresField(local.getName(), local.getType())) {
        SootField sField = frameClass.getField(local.getName(), local.getType());
      
        //InstanceFieldRef
        body.getUnits().insertAfter(Jimple.v().newAssignStmt(local, Jimple.v().newInstanceFieldRef(frame, sField.makeRef())), afterSt);
      }

    }
    
    // Example: for locals a then b the chain becomes afterSt, b = frame.b, a = frame.a, old
    // successor; this returns "a = frame.a".
    return (Stmt)body.getUnits().getPredOf(lastSt);
  }
  
  private void updatePCInFrame(Body body, Stmt beforeSt, Local frame, int pc) {
    // update pc field in frame
    // ${frameField}.pc = 4
    body.getUnits().insertBefore(Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(frame, RuntimeReferences.v().framePC().makeRef()), IntConstant.v(pc)), beforeSt);
  }
   
  /**
   * Resulting order: afterSt; $pN = worker.checkActivationFrameStolen(); if $pN == 0 goto old
   * successor; return; old successor. The if goes after the check and therefore before the return,
   * because both are inserted after assignSt.
   */
  private Stmt addCheckActivationFrameStolen(Body body, Stmt afterSt, Local worker, int currPC) {
    // The check is added right after afterSt; if the frame was not stolen,
    // execution continues at the original successor of afterSt
    Stmt nextSt = (Stmt)body.getUnits().getSuccOf(afterSt);
  
    Local checkActFrame = Jimple.v().newLocal("$p"+currPC, BooleanType.v());
    body.getLocals().add(checkActFrame);
    
    // $p3 = (boolean) Worker.checkActivationFrameStolen()
    //AssignStmt    
    Stmt assignSt = Jimple.v().newAssignStmt(checkActFrame, Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerCheckActivationFrameStolen().makeRef()));
    body.getUnits().insertAfter(assignSt, afterSt);
   
    Stmt retSt = GenJimple.v().generateReturnStmtForMethod(body.getMethod());
    body.getUnits().insertAfter(retSt, assignSt);
   
    //IfStmt
    // If [$p3 == 0] goto nextSt
    body.getUnits().insertAfter(Jimple.v().newIfStmt(Jimple.v().newEqExpr(checkActFrame, IntConstant.v(0)), nextSt), assignSt);

    return retSt;
  }

  private void replaceLocalsWithFrameFields(Body body, Local frame) {
    // Replace uses and definitions of locals that have a frame field with accesses to that field
    int tempCount = 0;
    // Temporaries are named $t0, $t1, ... counting from zero on every call.
    Iterator<Unit> unitIt = body.getUnits().snapshotIterator();
    
    while(unitIt.hasNext()) {
      Stmt st = (Stmt)unitIt.next();
      
      // Replace usages of local variable with usages of frame fields
      Iterator<ValueBox> useBoxIt = st.getUseBoxes().iterator();
      while(useBoxIt.hasNext()) {
        ValueBox useBox = useBoxIt.next();
        if(useBox.getValue() instanceof Local) { 
          Local local = (Local)useBox.getValue();
	  // Each use gets a fresh temporary loaded from the field right before st.
	  if(frameClass.declaresField(local.getName(), local.getType())) {
	    SootField sField = frameClass.getField(local.getName(), local.getType());
	    Value newValue = Jimple.v().newInstanceFieldRef(frame, sField.makeRef());
		    
	    // Create a new Local and add to the Body
	    Local newLocal = Jimple.v().newLocal("$t"+tempCount, sField.getType());
	    tempCount++;
	    body.getLocals().add(newLocal);
		 

	    // Add the new Assignment Statement before st
	    // newLocal = newValue;
	    body.getUnits().insertBefore(Jimple.v().newAssignStmt(newLocal, newValue), st);
  
	    // Replace the Use Box with the new local
	    useBox.setValue(newLocal);
	  }
        }
      }

      // Replace definitions of local variables with use of frameFields
      Iterator<ValueBox> defBoxIt = st.getDefBoxes().iterator();
      while(defBoxIt.hasNext()) {
        ValueBox defBox = defBoxIt.next();
        if(defBox.getValue() instanceof Local) { 
          Local local = (Local)defBox.getValue();
          if(frameClass.declaresField(local.getName(), local.getType())) {
            // Assign &frameField = Local
            SootField sField = frameClass.getField(local.getName(), local.getType());
            Value newValue = Jimple.v().newInstanceFieldRef(frame, sField.makeRef());
            
            // Create a new Local and add to the Body
            Local newLocal = Jimple.v().newLocal("$t"+tempCount, sField.getType());
            tempCount++;
            body.getLocals().add(newLocal);
            
            // newValue = newLocal
            Stmt newAssignSt = Jimple.v().newAssignStmt(newValue, newLocal);
            boolean inserted = false;
            // Identity statements must stay at the top, so stores for parameter and this values go
            // after slowCloneFrameInitSt, which must already be set.
            if(st instanceof IdentityStmt) {
              IdentityStmt idSt = (IdentityStmt)st;
              if((idSt.getRightOp() instanceof ParameterRef) || 
                  (idSt.getRightOp() instanceof ThisRef)) {
                // Add the field assignment after the slow clone frame initialization
                body.getUnits().insertAfter(newAssignSt, slowCloneFrameInitSt);
                inserted = true;
              }
            }
            if(!inserted) {
              // Add the new Assignment Statement after st
              // newValue = newLocal;
              body.getUnits().insertAfter(newAssignSt, st);
            }
            // Replace the Def Box with the new local
            defBox.setValue(newLocal);
            
          }
        }
      }
    }
 
        
  }

  private Stmt addStartFinishCallBeforeSt(Stmt st, Body body, Local worker) {
    // Insert worker.startFinish() before st
    Stmt virInvSt = Jimple.v().newInvokeStmt(
                Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerStartFinish().makeRef()));
    body.getUnits().insertBefore(virInvSt, st);
    
    return virInvSt;
  }

  private Stmt addStartFinishCall(Stmt st, Body body, Local worker) {
    // Insert worker.startFinish() after st
    Stmt virInvSt = Jimple.v().newInvokeStmt(
                Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerStartFinish().makeRef()));
    body.getUnits().insertAfter(virInvSt, st);
    
    return virInvSt;
  }
  
  /**
   * The predecessor of st is removed unconditionally, so the original call must be directly
   * preceded by the statement that prepares its argument.
   */
  private Stmt handleStartFinishCall(Stmt st, Body body, Local worker) {
    // Insert the new call, then remove the original start finish call
    // and the statement before it
    Stmt virInvSt = addStartFinishCall(st, body, worker);
    
    // The new call was inserted after st first, so removing st leaves it in place.
    body.getUnits().remove(body.getUnits().getPredOf(st));
    body.getUnits().remove(st);
    
    // return the statement when finish is called
    return virInvSt;
  }

  /**
   * Produces: frame.pc = currPC; $pN = worker.stopFinishSlow(); if $pN == 1 goto old successor;
   * new WSSpawnFrameStolenException; throw. Execution continues normally only when stopFinishSlow
   * returns 1.
   */
  private Stmt addStopFinishCall(Stmt st, Body body, Local worker, Local frame, int currPC) {
    Stmt nextSt = (Stmt)body.getUnits().getSuccOf(st);

    // add statements to update pc field in frame
    // ${frameField}.pc = 4
    Stmt pcUpdate = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(frame, RuntimeReferences.v().framePC().makeRef()), IntConstant.v(currPC));
    // The PC is stored before stopFinishSlow, so a frame resumed after this point knows where to
    // continue.
    body.getUnits().insertAfter(pcUpdate, st);
    
    Local newLocal = Jimple.v().newLocal("$p"+ currPC, BooleanType.v());
    body.getLocals().add(newLocal);
    
    // $p0 = (boolean) Worker.stopFinishSlow()
    //AssignStmt;
    Stmt stopFinishSt = Jimple.v().newAssignStmt(newLocal, Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerStopFinishSlow().makeRef()));
    body.getUnits().insertAfter(stopFinishSt, pcUpdate);
   
    // Followed by
    // $p_n = new WSSpawnFrameStolenException;
    // specialinvoke $p_n.<WSSpawnFrameStolenException: void <init>()>();
    // throw $p_n;
    Local newExcepLocal = GenJimple.v().addLocal(body, "$p_"+getCount(), RuntimeReferences.v().WSSpawnFrameStolenException().getType());
    Stmt newExcepSt = Jimple.v().newAssignStmt(newExcepLocal, Jimple.v().newNewExpr(RuntimeReferences.v().WSSpawnFrameStolenException().getType()));
    Stmt newExcepConstructorCall = Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(newExcepLocal, RuntimeReferences.v().WSSpawnFrameStolenException().getMethod("void <init>()").makeRef()));
    Stmt throwSt = Jimple.v().newThrowStmt(newExcepLocal);
    body.getUnits().insertAfter(newExcepSt, stopFinishSt);
    body.getUnits().insertAfter(newExcepConstructorCall, newExcepSt);
    body.getUnits().insertAfter(throwSt, newExcepConstructorCall);
    
    // If [$p0 == 1] goto nextSt
    //IfStmt
    body.getUnits().insertAfter(Jimple.v().newIfStmt(Jimple.v().newEqExpr(newLocal, IntConstant.v(1)), nextSt), stopFinishSt);
    
    currPC ++;
    
    // The slow clone records this throw; its successor, the old next statement, becomes the resume
    // target for this PC.
    return throwSt;
  }
  
  private Stmt handleStopFinishCall(Stmt st, Body body, Local worker, Local frame, int currPC) {
    // Replace the call and previous call to parameter assignment
    Stmt lastSt = addStopFinishCall(st, body, worker, frame, currPC);
    
    // As in handleStartFinishCall, the statement directly before the original call is removed with
    // it.
    body.getUnits().remove(body.getUnits().getPredOf(st));
    body.getUnits().remove(st);
    
    return lastSt;
  }

  private void incrementParameterRefsInIdentityStmts(SootMethod sMethod, int fromParam) {
    Body body = sMethod.getActiveBody();
    
    System.out.println("Modifying Parameter Refs in function : " + sMethod.getSignature());
    Iterator unitsIt = body.getUnits().iterator();

    while(unitsIt.hasNext()) {
      Stmt st = (Stmt)unitsIt.next();

      if (st instanceof IdentityStmt) {
        IdentityStmt idSt = (IdentityStmt) st;
        Value rightOp = idSt.getRightOp();

        if (rightOp instanceof ParameterRef) {
          ParameterRef pRef = (ParameterRef) rightOp;
          if(pRef.getIndex() >= fromParam)
            pRef.setIndex(pRef.getIndex() + 1);
        }
      }
    }
  }

  private void handleAsyncCall(Stmt st, Body body, Local worker, boolean fastVersion) {
    
    assert(st instanceof InvokeStmt);
    // The async call is preceded by the construction of the async object:
    // the new statement followed by the <init> call
    Stmt spInvSt = (Stmt)body.getUnits().getPredOf(st);
    // Expects the layout: new X; specialinvoke X.<init>(...); async call.
    
    // spInvSt contains the <init> Method SpecialInvokeExpr
    assert(spInvSt.containsInvokeExpr());
    InvokeExpr invExpr = spInvSt.getInvokeExpr();
    assert(invExpr instanceof SpecialInvokeExpr);
    SpecialInvokeExpr spInvExpr = (SpecialInvokeExpr)invExpr;
    
    // now get the class to change, and change it's <init> method
    SootClass nClass = spInvExpr.getMethod().getDeclaringClass();
    // Cached per class, so several async sites for one class share one new constructor.
    SootMethod newConstructor = transformInnerClass(nClass);
    
    // add the worker as parameter to the constructor call for the new 
    List spInvArgs = spInvExpr.getArgs();
    // In static functions add the worker in front, since no "this" |encoded capture reference is there
    if(fastClone.isStatic())
      spInvArgs.add(0, worker);
    // In virutal functions, worker go after this|encoded captures
    else
      spInvArgs.add(1, worker);
    
    // Replace spInvSt with the same statement but for the new constructor
    Stmt newSpInvSt = Jimple.v().newInvokeStmt(
                        Jimple.v().newSpecialInvokeExpr((Local)spInvExpr.getBase(), newConstructor.makeRef(), spInvArgs));
    // swapWith keeps branch targets that pointed at the old statement.
    body.getUnits().swapWith(spInvSt, newSpInvSt);
    
    // replace the st statement with worker.pushBfAysnc(capturesLocal)
    body.getUnits().swapWith(st, Jimple.v().newInvokeStmt(
                        Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerPushBfAsync().makeRef(),spInvExpr.getBase())));
  
  }
  
  /**
   * Makes the async class extend WSBfAsyncFrame, adds a constructor taking the worker (index 0 for
   * static methods, 1 otherwise), and turns runHjTask into execute(Worker, ...).
   */
  private SootMethod transformInnerClass(SootClass sClass) {
    // Change Super Class to BfAsyncFrame
    sClass.setSuperclass(RuntimeReferences.v().WSBfAsyncFrame());
    
    // Now change the constructor
    SootMethod oldConstructor, newConstructor;
    JimpleBody newConstructorBody;

    // After the first call the class has two <init> methods, so the lookup below would no longer
    // find a single match; repeat calls are answered here first.
    if(innerClassConstructors.containsKey(sClass)) {
      return innerClassConstructors.get(sClass);
    }

    oldConstructor = sClass.getMethodByName("<init>");
    JimpleBody oldConstructorBody = (JimpleBody)oldConstructor.getActiveBody();
    
    // Now add a new constructor to the class
    List paramTypes = new ArrayList(oldConstructor.getParameterTypes());
    
    int workerParamNum;
    
    // In static functions add the worker in front, since no "this" |encoded capture reference is there
    if(fastClone.isStatic()) {
      paramTypes.add(0,RuntimeReferences.v().WSWorker().getType());
      workerParamNum = 0;
    }
    // In virutal functions, worker go after this|encoded captures
    else {
      paramTypes.add(1,RuntimeReferences.v().WSWorker().getType());
      workerParamNum = 1;
    }
    newConstructor = new SootMethod(oldConstructor.getName(), paramTypes, oldConstructor.getReturnType(), oldConstructor.getModifiers());
    newConstructorBody = (JimpleBody)oldConstructorBody.clone();
    newConstructor.setActiveBody(newConstructorBody);
    sClass.addMethod(newConstructor);
    
    // The old constructor is removed later by removeUnwantedHjMethodCalls, after every call site
    // has moved to the new one.
    innerClassConstructors.put(sClass, newConstructor);
    oldInnerClassConstructors.add(oldConstructor);

    
    // IncrementParameterReferences
    incrementParameterRefsInIdentityStmts(newConstructor, workerParamNum);
    
    // ParameterRefs were shifted before this identity statement is added, so it keeps index
    // workerParamNum.
    Local constructorWorker = GenJimple.v().addLocal(newConstructorBody, "$p_" + getCount(),     RuntimeReferences.v().WSWorker().getType());
    // Add the identity statement for the worker parameter
    newConstructorBody.getUnits().insertBefore(Jimple.v().newIdentityStmt(constructorWorker, Jimple.v().newParameterRef(       RuntimeReferences.v().WSWorker().getType(), workerParamNum)), newConstructorBody.getFirstNonIdentityStmt());
    
    // Replace the call to super() in the new constructor with a call to the
    // BfAsyncFrame constructor, passing it worker.getCurrentFinishScope()
    
    // Find the invoke expr for <init> in new constructor
    Iterator<Unit> unitsIt = newConstructorBody.getUnits().snapshotIterator();
    while(unitsIt.hasNext()) {
      Stmt st = (Stmt)unitsIt.next();
      
      if(st.containsInvokeExpr()) {
        InvokeExpr invExpr = st.getInvokeExpr();
        // Only the first <init> call, the super constructor call, is replaced.
        if(invExpr.getMethod().getName().equals("<init>")) {
          
          Local finishScope = GenJimple.v().addLocal(newConstructorBody, "$p_"+getCount(), RuntimeReferences.v().WSFinishTreeNode().getType());
          // Add the new statements finishScope = currentFinishScope;
          Stmt setFinishScopeSt = Jimple.v().newAssignStmt(finishScope, Jimple.v().newVirtualInvokeExpr(    constructorWorker, RuntimeReferences.v().workerGetCurrentFinishScope().makeRef()));
          // Replace the invokeExpr with the new super(n) invokeExpr
          Stmt superCallSt = Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(newConstructorBody.getThisLocal(),      RuntimeReferences.v().WSBfAsyncFrame().getMethodByName("<init>").makeRef(), finishScope));
          // Add both statements before the first non-identity statement, the finish scope assignment first
          newConstructorBody.getUnits().insertBefore(superCallSt, newConstructorBody.getFirstNonIdentityStmt());
          newConstructorBody.getUnits().insertBefore(setFinishScopeSt, newConstructorBody.getFirstNonIdentityStmt());
          // The replacement statements are already in place, so the old super call can go.
          newConstructorBody.getUnits().remove(st);
          
          
          // Stops after one replacement; later <init> calls in the body are left alone.
          break;
        }
        
      }
     
    }

    // Now Change the execute method to accomodate a new worker as a parameter
    SootMethod executeMethod = sClass.getMethodByName("runHjTask");
    // Add exception thrown by HjDelim
    executeMethod.addException(
        RuntimeReferences.v().WSSpawnFrameStolenException());
    // The worker becomes parameter 0 of runHjTask before it is renamed to execute.
    JimpleBody executeMethodBody = (JimpleBody)executeMethod.getActiveBody();
    
    // Add the parameter workerLocal to the parameter list
    List paramList = new ArrayList(executeMethod.getParameterTypes());
    paramList.add(0,RuntimeReferences.v().WSWorker().getType());
    executeMethod.setParameterTypes(paramList);
    
    // Now create a new Parameter local
    Local executeMethodWorker = GenJimple.v().addLocal(executeMethodBody, "$p_" + getCount(),     RuntimeReferences.v().WSWorker().getType());
    // Add the identity statement for the worker parameter
    executeMethodBody.getUnits().insertBefore(Jimple.v().newIdentityStmt(executeMethodWorker, Jimple.v().newParameterRef(       RuntimeReferences.v().WSWorker().getType(), 0)), executeMethodBody.getFirstNonIdentityStmt());

    // Add worker as an extra parameter to any method calls in the execute method
    addWorkerParamToFuncCalls(executeMethod, executeMethodWorker, null, true);
    
    // Renamed only after addWorkerParamToFuncCalls has run on it.
    executeMethod.setName("execute");

    return newConstructor;
  }

 /**
  * Adds "pc = frame.pc; tableswitch(pc)" right after entry 0 of continuations, jumping to the
  * successor of continuation k for PC k, e.g. 3 continuations give cases 0..2. Any other PC goes
  * to the last unit of the slow clone.
  */
 private void addCodeForContinuations() {
    
    // for each continuation in continuations List, add the successor of the continuation statement to a List of targets
    // add a local PC = frame.pc before adding the SwitchStatement
    // The lookup value is the PC, and the target values are those successors

    if(continuations.isEmpty()) {
      // Without continuations there is nothing to switch on and the body is left as it is.
      return;
    }
    List<Stmt> targets = new ArrayList<Stmt>();

    Iterator<Stmt> continuationsIt = continuations.iterator();
    Body slowCloneBody = slowClone.getActiveBody();

    while(continuationsIt.hasNext()) {
      Stmt cont = continuationsIt.next();
      targets.add((Stmt)(slowCloneBody.getUnits().getSuccOf(cont)));
    }
    
    // String concatenation runs left to right, so with 3 continuations the local is named "$p31".
    Local newLocalPC = Jimple.v().newLocal("$p" + continuations.size()+1, IntType.v());
    slowCloneBody.getLocals().add(newLocalPC);
    
    Stmt assignSt = Jimple.v().newAssignStmt(newLocalPC, Jimple.v().newInstanceFieldRef(slowCloneFrame, RuntimeReferences.v().framePC().makeRef()));
    // Targets were computed before this insertion, so case 0 goes to the statement that followed
    // the frame copies, not back into the switch.
    slowCloneBody.getUnits().insertAfter(assignSt, continuations.get(0));   

    Stmt switchSt = Jimple.v().newTableSwitchStmt(newLocalPC, 0, targets.size()-1, targets,
        slowCloneBody.getUnits().getLast());

    slowCloneBody.getUnits().insertAfter(switchSt, assignSt);
    
  }

  // Give all locals unique names
  public void identityLocals() {

    // Frame fields and the field copies match locals by name and type, so names must be unique.
    // The clones copy this body, so this must run before generateClones.
    HashSet localsSet = new HashSet();

    Iterator localIt = theMethod.getActiveBody().getLocals().iterator();
    while (localIt.hasNext()) {
      Local local = (Local) localIt.next();
      // Appends underscores until the name is free: x, x, x become x, x_, x__.
      while (localsSet.contains(local.getName())) {
        local.setName(local.getName() + "_");
      }

      localsSet.add(local.getName());
    }
  }

  // Generate the frame class corresponding to the method
  public void generateFrameClass() {

    // Also uses fastCloneBody, so both clones must exist.
    assert (hasSlowClone);

    // Named <Outer>$<method>frame, e.g. A$fooframe for A.foo.
    frameClass = new SootClass(declaringClass.getName() + "$" + theMethod.getName() + "frame", fastClone.getModifiers());
    frameClass.setOuterClass(declaringClass);
    frameClass.setSuperclass(RuntimeReferences.v().WSFrame());
    Scene.v().addClass(frameClass);
    frameClass.setApplicationClass();
    hasFrameClass = true;

    // Add locals as fields to the frame
    Iterator localIt = fastCloneBody.getLocals().iterator();
    // The String[] local, if any, becomes frameArgsField.
    frameArgsField = null;
    while (localIt.hasNext()) {
      Local local = (Local) localIt.next();

      // only add the locals the frame needs
      if (FinishAsyncTransformer.v().isLocalNeededInFrame(local)) {
        // For non-static methods the 'this' local is not added as a field,
        // for static methods every needed local is added
        if (fastClone.isStatic() || fastCloneBody.getThisLocal() != local) {

          // The field takes the local's name and type, which is how the copy and replace helpers
          // find it again.
          SootField sField = new SootField(local.getName(), local.getType());
          frameClass.addField(sField);
          locals2Fields.put(local, sField);
          fields2Locals.put(sField, local);
          // Check if the field added is the args [] field
          if (local.getType().equals(ArrayType.v(RefType.v("java.lang.String"), 1)))
            frameArgsField = sField;
        }
      }
    }

    // The constructor sets frameThisOuter, which generateFrameClassExecuteSlow reads, so it must
    // run first.
    generateFrameClassConstructorSC();
    generateFrameClassExecuteSlow();

  }

  /**
   * Three forms: instance methods take (outer, pc, worker), a static main takes (pc, String[]
   * args), and other static methods take (pc, worker).
   */
  private void generateFrameClassConstructor() {
    // create a new frame class constructor

    // For non-static methods the constructor takes the outer object,
    // the main method gets the args array stored in the frame
    if (!fastClone.isStatic()) {
      // constructor of frame is of the form
      // (TheMethod-declaring-class outerObject, int pc, Worker worker) {
      // this.outerObject = outerObject;
      // super(pc, worker.getClosure().getCurrentFinishScope());
      // }


      frameThisOuter = new SootField("this$0", declaringClass.getType());
      frameClass.addField(frameThisOuter);


      frameConstructor = new SootMethod("<init>",
          Arrays.<Type>asList(
            new Type[] { declaringClass.getType(), IntType.v(), RuntimeReferences.v().WSWorker().getType() }), VoidType.v());
      frameClass.addMethod(frameConstructor);

      // Operate on its active body whose statement are represented using Jimple
      JimpleBody constructorBody = Jimple.v().newBody(frameConstructor);
      frameConstructor.setActiveBody(constructorBody);

      // add the this local
      Local constructorThis = Jimple.v().newLocal("this", frameClass.getType());
      constructorBody.getLocals().add(constructorThis);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(constructorThis,
          Jimple.v().newThisRef(frameClass.getType())));

      // add the outerObject local
      Local outerObject = Jimple.v().newLocal("outerObject", declaringClass.getType());
      constructorBody.getLocals().add(outerObject);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(outerObject,
          Jimple.v().newParameterRef(declaringClass.getType(), 0)));

      // add the pc local
      Local pc = Jimple.v().newLocal("pc", IntType.v());
      constructorBody.getLocals().add(pc);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(pc,
          Jimple.v().newParameterRef(IntType.v(), 1)));

      // add the worker local
      Local worker = Jimple.v().newLocal("worker", RuntimeReferences.v().WSWorker().getType());
      constructorBody.getLocals().add(worker);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(worker,
          Jimple.v().newParameterRef(RuntimeReferences.v().WSWorker().getType(), 2)));

      // assign this.outerObject = outerObject
      constructorBody.getUnits().add(Jimple.v().newAssignStmt(
                        Jimple.v().newInstanceFieldRef(constructorThis, frameThisOuter.makeRef()),
                        outerObject));

      
      // add the closure local $r0
      Local closure =Jimple.v().newLocal("$r0", RuntimeReferences.v().WSClosure().getType());
      constructorBody.getLocals().add(closure);
      constructorBody.getUnits().add(Jimple.v().newAssignStmt(closure,
          Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerGetClosure().makeRef())));

      Local ftn = Jimple.v().newLocal("$r1", RuntimeReferences.v().WSFinishTreeNode().getType());
      constructorBody.getLocals().add(ftn);
      constructorBody.getUnits().add(Jimple.v().newAssignStmt(ftn,
          Jimple.v().newVirtualInvokeExpr(closure, RuntimeReferences.v().closureGetCurrentFinishScope().makeRef())));


      // call the super's constructor
      constructorBody.getUnits().add(Jimple.v().newInvokeStmt(
            Jimple.v().newSpecialInvokeExpr(constructorThis, frameClass.getSuperclass().getMethodByName("<init>").
                makeRef(), pc, ftn)));

      // return
      constructorBody.getUnits().add(Jimple.v().newReturnVoidStmt());

    } else if (theMethod.getName().equals("main")) {

      // main is assumed to be the only static method with an args field in the frame
      // (int pc, java.lang.String[] args) {
      // super(pc, null);
      // this.args = args;
      // }
      
      frameConstructor = new SootMethod("<init>",
          Arrays.<Type>asList(
            new Type[] { IntType.v(), ArrayType.v(RefType.v("java.lang.String"),1)}), VoidType.v());
      frameClass.addMethod(frameConstructor);

      JimpleBody constructorBody = Jimple.v().newBody(frameConstructor);
      frameConstructor.setActiveBody(constructorBody);

      Local constructorThis = GenJimple.v().addLocalAndThisRefStmt(constructorBody, "this", frameClass.getType());
      Local pc = GenJimple.v().addLocalAndParameterRefStmt(constructorBody, "pc", frameConstructor.getParameterType(0), 0);
      Local args = GenJimple.v().addLocalAndParameterRefStmt(constructorBody, "args", frameConstructor.getParameterType(1), 1);
      
      // Now call the super constructor
      constructorBody.getUnits().add(Jimple.v().newInvokeStmt(
          Jimple.v().newSpecialInvokeExpr(constructorThis,
            frameClass.getSuperclass().getMethodByName("<init>").makeRef(), pc, NullConstant.v())));

       // For main, a frame class without a String[] field is rejected.
       if(frameArgsField != null)
         constructorBody.getUnits().add(Jimple.v().newAssignStmt(
               Jimple.v().newInstanceFieldRef(constructorThis, frameArgsField.makeRef()), args));
       else
         throw new RuntimeException("No args field in main function");
       
       constructorBody.getUnits().add(Jimple.v().newReturnVoidStmt());

    } else {


      // constructor of frame is of the form
      // (int pc, worker) {
      //  super(pc, Worker.getClosure().getCurrentFinishScope());
      // }
      frameConstructor = new SootMethod("<init>", Arrays.<Type>asList(new Type[] { IntType.v(),
            RuntimeReferences.v().WSWorker().getType()}), VoidType.v());
      frameClass.addMethod(frameConstructor);

      // Operate on its active body whose statement are represented using Jimple
      JimpleBody constructorBody = Jimple.v().newBody(frameConstructor);
      frameConstructor.setActiveBody(constructorBody);
      // add the this local
      Local constructorThis = Jimple.v().newLocal("this", frameClass.getType());
      constructorBody.getLocals().add(constructorThis);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(constructorThis,
          Jimple.v().newThisRef(frameClass.getType())));

      // add the pc local
      Local pc = Jimple.v().newLocal("pc", IntType.v());
      constructorBody.getLocals().add(pc);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(pc,
          Jimple.v().newParameterRef(IntType.v(), 0)));

      // Add the worker local
      Local worker = Jimple.v().newLocal("worker", RuntimeReferences.v().WSWorker().getType());
      constructorBody.getLocals().add(worker);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(worker,
                      Jimple.v().newParameterRef(RuntimeReferences.v().WSWorker().getType(), 1)));

      // add the closure local $r0
      Local closure =Jimple.v().newLocal("$r0", RuntimeReferences.v().WSClosure().getType());
      constructorBody.getLocals().add(closure);
      constructorBody.getUnits().add(Jimple.v().newAssignStmt(closure,
          Jimple.v().newVirtualInvokeExpr(worker, RuntimeReferences.v().workerGetClosure().makeRef())));

      Local ftn = Jimple.v().newLocal("$r1", RuntimeReferences.v().WSFinishTreeNode().getType());
      constructorBody.getLocals().add(ftn);
      constructorBody.getUnits().add(Jimple.v().newAssignStmt(ftn,
          Jimple.v().newVirtualInvokeExpr(closure, RuntimeReferences.v().closureGetCurrentFinishScope().makeRef())));


      // call the super's constructor
      constructorBody.getUnits().add(Jimple.v().newInvokeStmt(
            Jimple.v().newSpecialInvokeExpr(constructorThis, frameClass.getSuperclass().getMethodByName("<init>").
                makeRef(), pc, ftn)));

      // return
      constructorBody.getUnits().add(Jimple.v().newReturnVoidStmt());

    } // end else ! static

  }


  /**
   * Constructor parameters are the outer object for instance methods, then the original
   * parameters. Example: C.foo(int a, String b) gives <init>(C, int, String), storing this$0, a
   * and b. The order must match the arguments addNewFrameLocal passes.
   */
  private void generateFrameClassConstructorSC() {
  
    // constructor of frame takes the outer object (for non-static methods)
    // followed by the original parameters, calls super() and stores them in the frame fields

    List params = new ArrayList(theMethod.getParameterTypes());
    // For instance methods the outer object takes index 0 and the original parameters start at 1.
    if(!theMethod.isStatic())
      params.add(0, declaringClass.getType());

    frameConstructor = new SootMethod("<init>",params, VoidType.v(), Modifier.PUBLIC);
    frameClass.addMethod(frameConstructor);

    // Operate on its active body whose statement are represented using Jimple
    JimpleBody constructorBody = Jimple.v().newBody(frameConstructor);
    frameConstructor.setActiveBody(constructorBody);
    // add the this local
    Local constructorThis = Jimple.v().newLocal("this", frameClass.getType());
    constructorBody.getLocals().add(constructorThis);
    constructorBody.getUnits().add(Jimple.v().newIdentityStmt(constructorThis,
          Jimple.v().newThisRef(frameClass.getType())));
 

    Map<SootField, Local> paramField2Local = new HashMap<SootField, Local>();
    int paramCount = 0;
    if(!theMethod.isStatic()) {

      // first parameter is always this$0
      frameThisOuter = new SootField("this$0", declaringClass.getType());
      frameClass.addField(frameThisOuter);

      Local localThisOuter = Jimple.v().newLocal("thisOuter_" + getCount(), declaringClass.getType());
      constructorBody.getLocals().add(localThisOuter);
      paramField2Local.put(frameThisOuter, localThisOuter);
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(localThisOuter,
            Jimple.v().newParameterRef(declaringClass.getType(), paramCount)));

     
      paramCount++;

    } 

    // Starts at 1 to skip the worker parameter of the fast clone.
    for(int i=1;i<fastClone.getParameterCount();i++) {
      Local param = fastClone.getActiveBody().getParameterLocal(i);
      SootField fieldForParam = locals2Fields.get(param);
      // Every original parameter local must have been given a frame field in generateFrameClass.
      assert(fieldForParam != null);
      
      Local localForParam = Jimple.v().newLocal("$p_" + getCount(), param.getType());
      constructorBody.getLocals().add(localForParam);
      paramField2Local.put(fieldForParam, localForParam);
     
      constructorBody.getUnits().add(Jimple.v().newIdentityStmt(localForParam,
            Jimple.v().newParameterRef(localForParam.getType(), paramCount)));

     
      paramCount++;
    }

    // call the super's constructor
    constructorBody.getUnits().add(Jimple.v().newInvokeStmt(
          Jimple.v().newSpecialInvokeExpr(constructorThis, frameClass.getSuperclass().getMethodByName("<init>").
              makeRef())));
  
    // assign fields with locals
    Iterator<SootField> fieldIt = frameClass.getFields().iterator();
    // Only fields backed by a constructor parameter are set; the other fields keep their default
    // values.
    while(fieldIt.hasNext()) {
      SootField sField = fieldIt.next();
      if(paramField2Local.containsKey(sField)) {
        Local paramLocal = paramField2Local.get(sField);
      
        constructorBody.getUnits().add(Jimple.v().newAssignStmt(
              Jimple.v().newInstanceFieldRef(constructorThis, sField.makeRef()), paramLocal));
      }
    }



    // return
    constructorBody.getUnits().add(Jimple.v().newReturnVoidStmt());

  }


  /**
   * execute(Worker) calls slowClone(worker, this): a static call for static methods, otherwise a
   * virtual call on this$0.
   */
  private void generateFrameClassExecuteSlow() {

    // create a new execute method that only calls the slow clone
    // public void execute(Worker worker)
    // <outerObject>.slow(worker, this);
    // return;
    frameExecuteSlow = new SootMethod("execute", Arrays.<Type>asList(
          new RefType[] {RuntimeReferences.v().WSWorker().getType()}), VoidType.v(), Modifier.PUBLIC);
    frameClass.addMethod(frameExecuteSlow);

    // Operate on its active body whose statement are represented using Jimple
    JimpleBody execBody = Jimple.v().newBody(frameExecuteSlow);
    frameExecuteSlow.setActiveBody(execBody);

    // Add the worker exception thrown
    frameExecuteSlow.addException(
        RuntimeReferences.v().WSSpawnFrameStolenException());  

    // add the this local
    Local execThis = Jimple.v().newLocal("this", frameClass.getType());
    execBody.getLocals().add(execThis);
    execBody.getUnits().add(Jimple.v().newIdentityStmt(execThis,
          Jimple.v().newThisRef(frameClass.getType())));

   

    // add the worker local
    Local worker = Jimple.v().newLocal("worker", RuntimeReferences.v().WSWorker().getType());
    execBody.getLocals().add(worker);
    execBody.getUnits().add(Jimple.v().newIdentityStmt(worker,
          Jimple.v().newParameterRef(RuntimeReferences.v().WSWorker().getType(), 0)));



    // call the slow clone of the method with the appropriate parameters
    if(fastClone.isStatic()) {
      // The frame itself is passed as the slow clone's frame parameter.
      execBody.getUnits().add(Jimple.v().newInvokeStmt(
            Jimple.v().newStaticInvokeExpr(slowClone.makeRef(),
              worker, execBody.getThisLocal())));
    } else {


      // this$0 is set by the constructor, so it holds the object the slow clone runs on.
      Local outerObject = Jimple.v().newLocal("outerObject", declaringClass.getType());
      execBody.getLocals().add(outerObject);
      execBody.getUnits().add(Jimple.v().newAssignStmt(outerObject,
            Jimple.v().newInstanceFieldRef(execThis, frameThisOuter.makeRef())));


      execBody.getUnits().add(Jimple.v().newInvokeStmt(
            Jimple.v().newVirtualInvokeExpr(outerObject,
              slowClone.makeRef(), worker, execThis)));
    }

    execBody.getUnits().add(Jimple.v().newReturnVoidStmt());

  }


  public void generateFrameClassMethods() {
    generateSetReturnResult();
  }


  /**
   * Builds setReturnResult(Object) as a tableswitch on frame.pc. Case i stores the result into the
   * frame field of the local that received the sequential call's result at PC i; cases with no
   * recorded local just return. Needs transformFinishAsyncs to have filled continuations and
   * seqCallReturnLocals first.
   */
  private void generateSetReturnResult() {
    frameSetReturnResult = new SootMethod("setReturnResult", Arrays.<Type>asList(
            new RefType[] {RuntimeReferences.v().JavaLangObject().getType()}), VoidType.v(), Modifier.PUBLIC);
    frameClass.addMethod(frameSetReturnResult);

    JimpleBody frameSetReturnResultBody = Jimple.v().newBody(frameSetReturnResult);
    frameSetReturnResult.setActiveBody(frameSetReturnResultBody);
    
    Local frameSetReturnResultThis = Jimple.v().newLocal("this", frameClass.getType());
    frameSetReturnResultBody.getLocals().add(frameSetReturnResultThis);
    frameSetReturnResultBody.getUnits().add(Jimple.v().newIdentityStmt(frameSetReturnResultThis, Jimple.v().newThisRef(frameClass.getType())));

    Local frameSetReturnResultObject = Jimple.v().newLocal("$p_" + getCount(), RuntimeReferences.v().JavaLangObject().getType());
    frameSetReturnResultBody.getLocals().add(frameSetReturnResultObject);
    frameSetReturnResultBody.getUnits().add(Jimple.v().newIdentityStmt(frameSetReturnResultObject, Jimple.v().newParameterRef(RuntimeReferences.v().JavaLangObject().getType(), 0)));
   
    // Remembered so the pc load and the switch go between the identity statements and the case
    // blocks.
    Stmt lastIdentitySt = (Stmt)frameSetReturnResultBody.getUnits().getLast();

    // add a case statement for each continuation
    List<Stmt> targets = new ArrayList<Stmt>();
    for(int i=0;i < continuations.size(); i++) {
      if(seqCallReturnLocals.containsKey(i)) {
        Local def = seqCallReturnLocals.get(i);
        assert(locals2Fields.containsKey(def));
        SootField defFieldInFrame = locals2Fields.get(def);
        if(defFieldInFrame != null) {
          Local defTempLocal = Jimple.v().newLocal("$r_"+getCount(), def.getType());
          frameSetReturnResultBody.getLocals().add(defTempLocal);
          
          Stmt firstSt, assignSt;
          // The result arrives boxed; integer-like locals are unboxed with Integer.intValue,
          // long, float and double ones with their box's longValue, floatValue or doubleValue,
          // others get a plain cast.
          if (def.getType() instanceof PrimType) {
            SootMethod xValue = def.getType() instanceof IntegerType ? RuntimeReferences.v().integerIntValue()
                : ((PrimType) def.getType()).boxedType().getSootClass().getMethod(def.getType() + "Value", Collections.<Type>emptyList(), def.getType());
            Local defIntegerLocal = Jimple.v().newLocal("$r_"+getCount(), xValue.getDeclaringClass().getType());
            frameSetReturnResultBody.getLocals().add(defIntegerLocal);

            firstSt = Jimple.v().newAssignStmt(defIntegerLocal, Jimple.v().newCastExpr(frameSetReturnResultObject, defIntegerLocal.getType()));
            frameSetReturnResultBody.getUnits().add(firstSt);
             
            assignSt = Jimple.v().newAssignStmt(defTempLocal, Jimple.v().newVirtualInvokeExpr(defIntegerLocal, xValue.makeRef()));
          }
          else {
            assignSt = Jimple.v().newAssignStmt(defTempLocal, Jimple.v().newCastExpr(frameSetReturnResultObject, def.getType()));
            firstSt = assignSt;
          } 

          
          frameSetReturnResultBody.getUnits().add(assignSt);
          frameSetReturnResultBody.getUnits().add(Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(frameSetReturnResultThis, defFieldInFrame.makeRef()), defTempLocal));
          frameSetReturnResultBody.getUnits().add(Jimple.v().newReturnVoidStmt());

          targets.add(firstSt);
        }
      }
      else {
        Stmt retSt = Jimple.v().newReturnVoidStmt();
        frameSetReturnResultBody.getUnits().add(retSt);
        targets.add(retSt);
      }
    }

    // Also used as the switch default for a PC with no case.
    Stmt defaultSt = Jimple.v().newReturnVoidStmt();
    frameSetReturnResultBody.getUnits().add(defaultSt);

    Local newLocalPC = Jimple.v().newLocal("$p_"+getCount(), IntType.v());
    frameSetReturnResultBody.getLocals().add(newLocalPC);
    Stmt pcAssignSt = Jimple.v().newAssignStmt(newLocalPC, Jimple.v().newInstanceFieldRef(frameSetReturnResultThis, RuntimeReferences.v().framePC().makeRef()));
    frameSetReturnResultBody.getUnits().insertAfter(pcAssignSt, lastIdentitySt);
    
    // One case per continuation, numbered from 0 like the PCs.
    Stmt switchSt = Jimple.v().newTableSwitchStmt( newLocalPC, 0, targets.size()-1, targets,  defaultSt);
    
    frameSetReturnResultBody.getUnits().insertAfter(switchSt, pcAssignSt);


  }

  /**
   * Must run after transformFinishAsyncs, which fills oldInnerClassConstructors and moves every
   * async site to the new constructors.
   */
  public void removeUnwantedHjMethodCalls() {

    // Remove the calls to the runtime asPlace() and here() methods
    // from the Seq and Slow clones
    removeUnwantedHjMethodCalls(fastCloneBody);
    removeUnwantedHjMethodCalls(slowCloneBody);


    // Remove the old constructors of inner classes
    Iterator<SootMethod> methodsIt = oldInnerClassConstructors.iterator();
    while(methodsIt.hasNext()) {
      SootMethod sMethod = methodsIt.next();
      sMethod.getDeclaringClass().removeMethod(sMethod);
    }


  }
  
  private void removeUnwantedHjMethodCalls(Body body) {
    Iterator<Unit> unitsIt = body.getUnits().snapshotIterator();
    while(unitsIt.hasNext()) {
      Stmt st = (Stmt)unitsIt.next();
      if(st.containsInvokeExpr()) {
        InvokeExpr invExpr = st.getInvokeExpr();
        // Compared by identity with the runtime's method objects. The whole statement is removed,
        // including any assignment of the result.
        if(invExpr.getMethod() == RuntimeReferences.v().runtimeAsPlace()) {          
          body.getUnits().remove(st);
        } else if(invExpr.getMethod() == RuntimeReferences.v().runtimeHere()) {
          body.getUnits().remove(st);
        }
      }
    }
  } 
  
  /**
   * Validation errors are thrown as exceptions; the return value is always true.
   */
  public boolean validateAllMethods() {
    // Validates the bodies of all the methods this transformer generated
    
    ((JimpleBody)fastCloneBody).validate();
    ((JimpleBody)slowCloneBody).validate();
    ((JimpleBody)frameConstructor.getActiveBody()).validate();
    ((JimpleBody)frameExecuteSlow.getActiveBody()).validate();
    
    return true;
  }

}
