/*
 * Replaces next, signal and wait region statements in a Jimple body with calls on the current
 * runtime activity. hjNextTransform walks the unit chain and hands each RegionStmt to a handler
 * chosen by the kind of its region expression. The handlers never touch the chain. They only
 * record work in three shared collections: a map from an anchor statement to the statements to
 * insert after it, a list of new traps, and a list of region statements to delete. After the walk
 * the body gets the insertions first, then the traps, then the deletions, so the chain is never
 * changed while it is being iterated.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.factory.HjClassFactory;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Trap;
import soot.VoidType;
import soot.jimple.BinopExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.ConditionExpr;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.NewExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StmtBody;
import soot.jimple.StringConstant;
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.util.Chain;

public class HjNextTranslator extends BodyTransformer
{
    public HjNextTranslator( Singletons.Global g ) {}

    /**
     * Singleton accessor; the public constructor only exists so HjSingletons can build the one instance.
     */
    public static HjNextTranslator v(){ return HjSingletons.get(HjNextTranslator.class, () -> new HjNextTranslator(null)); }
    
    protected void internalTransform( Body body, String phaseName, Map opts ) {
        body.getMethod();
        hjNextTransform( body, phaseName, opts );
    }
    
    protected void hjNextTransform( Body body, String phaseName, Map opts ) {
        StmtBody stmtBody = (StmtBody) body;
        Chain units = stmtBody.getUnits();
        HashMap rtStmtMap = new HashMap();
        ArrayList removeStmts = new ArrayList();
        ArrayList rtTraps = new ArrayList();
        LocalGenerator lg = new LocalGenerator( body );
        for( Iterator stmtIt = units.iterator(); stmtIt.hasNext(); ) {
            Stmt stmt = (Stmt) stmtIt.next();
            // A RegionStmt whose region is of any other kind is neither rewritten nor removed.
            if( stmt instanceof RegionStmt ) {
                Region regionExpr = ((RegionStmt) stmt).getRegionExpr();
                if( regionExpr instanceof NextRegionExpr ) {
                    handleNextRegion( (RegionStmt) stmt, body, lg, rtStmtMap, removeStmts, rtTraps );
                } else if( regionExpr instanceof SignalRegionExpr ) {
                    handleSignalRegion( (RegionStmt) stmt, lg, rtStmtMap, removeStmts );
                } else if( regionExpr instanceof WaitRegionExpr ) {
                    handleWaitRegion( (RegionStmt) stmt, lg, rtStmtMap, removeStmts );
                }
            }
        }

        // Each list is spliced in its own order because stmt moves on to the statement just
        // inserted, so [a, b, c] after anchor X gives X, a, b, c. The anchors must still be in the
        // chain here, which is why the deletions wait for the last loop. Every list has its own
        // anchor, so HashMap iteration order does not change the result.
        for( Iterator rtStmtIter = rtStmtMap.keySet().iterator(); rtStmtIter.hasNext(); ) {
            Stmt stmt = (Stmt) rtStmtIter.next();
            ArrayList rtStmts = (ArrayList) rtStmtMap.get( stmt );
            for( Iterator stmtIter = rtStmts.iterator(); stmtIter.hasNext(); ) {
                Stmt rtStmt = (Stmt) stmtIter.next();
                body.getUnits().insertAfter( rtStmt, stmt );
                stmt = rtStmt;
            }
        }
        
        for( Iterator trapIter = rtTraps.iterator(); trapIter.hasNext(); ) {
            body.getTraps().add( (Trap) trapIter.next() );
        }
        
        // Deleting the region statements last leaves only the inserted runtime code where each one
        // stood.
        for( Iterator stmtIter = removeStmts.iterator(); stmtIter.hasNext(); ) {
            body.getUnits().remove( (Stmt) stmtIter.next() );
        }
    }
    
    private Local createStringBuffer( LocalGenerator lg, ArrayList rtStmts ) {
        Local local = lg.generateLocal( RefType.v( "java.lang.StringBuffer" ) );
        NewExpr newExpr = Jimple.v().newNewExpr( RefType.v( "java.lang.StringBuffer" ) );
        Stmt assign = Jimple.v().newAssignStmt( local, newExpr );
        rtStmts.add( assign );
        SootClass classToInvoke1 = Scene.v().getSootClass("java.lang.StringBuffer");
        SootMethodRef methodToInvoke1 = Scene.v().makeMethodRef( classToInvoke1,
                "<init>", Collections.EMPTY_LIST, VoidType.v(), false );
        SpecialInvokeExpr invoke = Jimple.v().newSpecialInvokeExpr( local, methodToInvoke1 );
        Stmt invokeStmt = Jimple.v().newInvokeStmt( invoke );
        rtStmts.add( invokeStmt );
        return local;
    }
        
    /**
     * Without a connected exit, a next becomes a single doNext call on the current activity. With
     * one, the statements between the next statement and its exit become a counted loop bracketed
     * by doNext1 and doNext2, guarded by a trap.
     */
    protected void handleNextRegion( RegionStmt nextRegionStmt, Body body, LocalGenerator lg,
            HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt, ArrayList<Trap> rtTraps )
    {
        // a next with a connected exit region runs the single block between doNext1 and doNext2
        if( nextRegionStmt.getConnect() != null ) {
            ArrayList predRTStmts = new ArrayList();  // statements executed before HjRegion
            ArrayList succRTStmts = new ArrayList();  //statements executed after HjRegion

            Stmt exitRegionStmt = nextRegionStmt.getConnect();
            StringConstant nextOpId = StringConstant.v(
                    ((NextRegionExpr) nextRegionStmt.getRegionExpr()).getNextOperationId() );

            SootClass errorClass1 = Scene.v().getSootClass( "java.lang.Error" );
            SootClass errorClass2 = Scene.v().getSootClass( "java.lang.Throwable" );
            SootClass stringClass = Scene.v().getSootClass( "java.lang.String" );
            ArrayList typeList = new ArrayList();
            typeList.add( stringClass.getType() );
            SootMethod doNext1Method = HjClassFactory.hjWshActivity().getMethod( "doNext1", typeList, IntType.v() );
            SootMethod doNext2Method = HjClassFactory.hjWshActivity().getMethod( "doNext2", Collections.EMPTY_LIST, VoidType.v() );

            // Two separate activity locals are used: actLocal1 feeds doNext1 before the loop, and
            // actLocal2 is read at exitLabel, so the activity is fetched again whether the loop
            // ran or was skipped.
            Local actLocal1 = lg.generateLocal( HjClassFactory.hjWshActivity().getType() );
            Stmt assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity( actLocal1 );
            predRTStmts.add( assignStmt );
            
            Local actLocal2 = lg.generateLocal( HjClassFactory.hjWshActivity().getType() );
            // This assignment is also the jump target of the loop test, and it is placed near the
            // end of succRTStmts.
            Stmt exitLabel = HjStmtFactory.getCurrentActivity_HjWshActivity( actLocal2 ); //exit label

            Local doNextResultLocal = lg.generateLocal( IntType.v() );
            ArrayList paramList = new ArrayList();
            paramList.add( nextOpId );
            VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr( actLocal1,
                        doNext1Method.makeRef(), paramList );
            assignStmt = Jimple.v().newAssignStmt( doNextResultLocal, virtualInvoke );
            predRTStmts.add( assignStmt );
                    
            // The result of doNext1 counts how many times the block runs: while it is above zero
            // the block runs and the count drops by one. Example with 2: the test falls through,
            // the block runs, the count becomes 1, the test falls through, the block runs, the
            // count becomes 0, the test jumps to exitLabel and doNext2 is called. A result of 0 or
            // less skips the block entirely.
            ConditionExpr condExpr = Jimple.v().newLeExpr( doNextResultLocal, 
                    IntConstant.v( 0 ) );
            IfStmt ifStmt = Jimple.v().newIfStmt( condExpr, exitLabel ); //if-loop-entry
            predRTStmts.add( ifStmt );

            // startSingle is read before anything is inserted, so it is the original first
            // statement of the block. The doNext1 call and test inserted after nextRegionStmt
            // therefore come before it and lie outside the trap.
            Stmt startSingle = (Stmt) body.getUnits().getSuccOf( nextRegionStmt ); //start-single 
            // The decrement is built here but placed later in succRTStmts, after the handler.
            // Normal flow reaches it only through the goto, and the handler ends in a throw, so it
            // never falls into it.
            BinopExpr subValue = Jimple.v().newAddExpr( doNextResultLocal, IntConstant.v( -1 ) );
            assignStmt = Jimple.v().newAssignStmt( doNextResultLocal, subValue ); 
            Stmt loopAdvanceStmt = assignStmt;
            // This goto is the first statement inserted after the exit region statement, and it
            // also serves as the trap's end unit.
            Stmt gotoStmt = Jimple.v().newGotoStmt( loopAdvanceStmt ); //go back to next loop iteration
            succRTStmts.add( gotoStmt );
            Stmt finishSingle = gotoStmt;

            // Handler: a Throwable raised in the block is caught and replaced by a new Error with
            // a fixed message. The loop is abandoned and doNext2 is not reached on that path.
            CaughtExceptionRef caughtExceptionRef = Jimple.v().newCaughtExceptionRef();
            Local exceptionLocal = lg.generateLocal( errorClass2.getType() );
            assignStmt = Jimple.v().newIdentityStmt( exceptionLocal, caughtExceptionRef );
            succRTStmts.add( assignStmt );
            Stmt handlerLabel = assignStmt;
        
            Local errorLocal = lg.generateLocal( errorClass1.getType() );
            NewExpr newExpr = Jimple.v().newNewExpr( errorClass1.getType() );
            assignStmt = Jimple.v().newAssignStmt( errorLocal, newExpr );
            succRTStmts.add( assignStmt );
            typeList = new ArrayList();
            typeList.add( stringClass.getType() );
            SootMethod initMethod = errorClass1.getMethod( "<init>", typeList, VoidType.v() );
            paramList = new ArrayList();
            paramList.add( StringConstant.v( "ERROR: Runtime exception encountered in NEXT-WITH-SINGLE statement" ) );
            SpecialInvokeExpr specInvokeExpr = Jimple.v().newSpecialInvokeExpr( errorLocal,
                    initMethod.makeRef(), paramList );
            InvokeStmt invokeStmt = Jimple.v().newInvokeStmt( specInvokeExpr );
            succRTStmts.add( invokeStmt );
            ThrowStmt throwStmt = Jimple.v().newThrowStmt( errorLocal );
            succRTStmts.add( throwStmt );
        
            // After the decrement, control returns to the if test rather than to doNext1, so
            // doNext1 runs once per next however many times the block repeats.
            succRTStmts.add( loopAdvanceStmt ); //loop-advance
            gotoStmt = Jimple.v().newGotoStmt( ifStmt ); //go back to loop-entry statement
            succRTStmts.add( gotoStmt );

            succRTStmts.add( exitLabel ); //exit-label
            virtualInvoke = Jimple.v().newVirtualInvokeExpr( actLocal2, 
                    doNext2Method.makeRef(), Collections.EMPTY_LIST );
            invokeStmt = Jimple.v().newInvokeStmt( virtualInvoke );
            succRTStmts.add( invokeStmt );
            
            // The entry code goes after the next statement and the loop tail after the exit
            // statement. Both region statements are then deleted, leaving the runtime loop around
            // the original block.
            rtStmtMap.put( nextRegionStmt, predRTStmts );
            rtStmtMap.put( exitRegionStmt, succRTStmts );
            
            // The handler unit is the identity statement built above, and it catches Throwable, so
            // every exception type raised in the block is covered.
            Trap rtTrap = Jimple.v().newTrap( errorClass2, startSingle, finishSingle, handlerLabel );
            rtTraps.add( rtTrap );
            removeStmt.add( nextRegionStmt );
            removeStmt.add( exitRegionStmt );
        } else {
            // Plain next: fetch the current activity into a fresh local and call its no-argument
            // doNext.
            ArrayList rtStmts = new ArrayList();
            SootMethod doNextMethod = HjClassFactory.hjWshActivity().getMethod( "doNext", Collections.EMPTY_LIST,
                    VoidType.v() );
            Local actLocal = lg.generateLocal( HjClassFactory.hjWshActivity().getType() );
            Stmt assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity( actLocal );
            rtStmts.add( assignStmt );
            VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr( actLocal,
                    doNextMethod.makeRef(), Collections.EMPTY_LIST );
            Stmt invokeStmt = Jimple.v().newInvokeStmt( virtualInvoke );
            rtStmts.add( invokeStmt );
            rtStmtMap.put( nextRegionStmt, rtStmts );
            removeStmt.add( nextRegionStmt );
        }
    }
    
    protected void handleWaitRegion( RegionStmt waitRegionStmt, LocalGenerator lg,
            HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt )
    {
        // Wait becomes a doWait call on the current activity.
        handlePhaserOperationRegion( waitRegionStmt, "doWait", lg, rtStmtMap, removeStmt );
    }

    protected void handleSignalRegion( RegionStmt signalRegionStmt, LocalGenerator lg,
            HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt )
    {
        // Signal becomes a doSignal call on the current activity.
        handlePhaserOperationRegion( signalRegionStmt, "doSignal", lg, rtStmtMap, removeStmt );
    }

    /**
     * Looks up a no-argument void method with the given name on the runtime activity class. It
     * then emits two statements, one storing the current activity in a fresh local and one calling
     * that method on it. The pair is registered under the region statement, which is marked for
     * deletion.
     */
    private void handlePhaserOperationRegion( RegionStmt phaserOperationRegionStmt, String phaserOperationName,
            LocalGenerator lg, HashMap rtStmtMap, ArrayList removeStmt )
    {
        SootClass hjActivityClass = Scene.v().getSootClass( "hj.runtime.wsh.Activity" );
        SootMethod doPhaserOperationMethod = hjActivityClass.getMethod( phaserOperationName,
                    Collections.EMPTY_LIST, VoidType.v() );
        ArrayList rtStmts = new ArrayList();
        Local actLocal = lg.generateLocal( hjActivityClass.getType() );
        Stmt assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity( actLocal );
        rtStmts.add( assignStmt );
        VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr( actLocal,
                doPhaserOperationMethod.makeRef(), Collections.EMPTY_LIST );
        Stmt invokeStmt = Jimple.v().newInvokeStmt( virtualInvoke );
        rtStmts.add( invokeStmt );
        rtStmtMap.put( phaserOperationRegionStmt, rtStmts );
        removeStmt.add( phaserOperationRegionStmt );
    }
}
