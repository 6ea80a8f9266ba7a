/*
 * Body transformer that rewrites HJ operator calls and HJ array accesses into ordinary Jimple
 * statements. Each statement of the body is visited once: those holding an invoke expression go to
 * handleInvoke, and other assignments go to handleAssign. An operator is first asked for a single
 * replacement statement, which is swapped in place; failing that, it is asked for a list, which
 * StmtUtils.replaceStmt puts in. The single instance comes from v().
 */
package soot.HjToJimple.jimple;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.HjToJimple.HjSingletons;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.utils.StmtUtils;
import soot.Singletons;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Stmt;

public class HjInternalObjectsTranslator extends BodyTransformer{

	/**
	 * @param g
	 *            guarantee singleton.
	 */
	public HjInternalObjectsTranslator(Singletons.Global g) {
	}

	/**
	 * Creates the instance on first request through HjSingletons and returns that same one after
	 * that.
	 */
	public static HjInternalObjectsTranslator v() {
		return HjSingletons.get(HjInternalObjectsTranslator.class, () -> new HjInternalObjectsTranslator(null));
	}
	
	/*
	 * (non-Javadoc)
	 * @see soot.BodyTransformer#internalTransform(soot.Body, java.lang.String, java.util.Map)
	 */
	@Override
	protected void internalTransform(Body body, String phaseName, Map options) {
		hjArrayTransform(body, phaseName, options);
	}
	
	@SuppressWarnings("unchecked")
	protected void hjArrayTransform(Body body, String phase, Map opts){
		LocalGenerator lg = new LocalGenerator(body);
		
		// Iterates over a snapshot, so replacing statements during the walk does not disturb the
		// iteration, and inserted statements are not revisited.
		Iterator stmtIt = body.getUnits().snapshotIterator();
		while (stmtIt.hasNext()) {
			Stmt stmt = (Stmt) stmtIt.next();
			// Invokes are checked first, so an assignment whose right side is an invoke goes to
			// handleInvoke, never to handleAssign.
			if (stmt.containsInvokeExpr()) {
				handleInvoke(body, stmt, lg);
			} else if (stmt instanceof AssignStmt) {
			    handleAssign(body, (AssignStmt)stmt, lg);
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	protected void handleInvoke(Body body, Stmt stmt, LocalGenerator lg){
		InvokeExpr invokeExpr = stmt.getInvokeExpr();
		
		// Invokes that are not HjOperator are left untouched.
		if (invokeExpr instanceof HjOperator) {
			if (stmt instanceof AssignStmt) {
				//the right side is HjOperator, use the assigned value
				this.invokeWithReturn((HjOperator)invokeExpr, body, stmt, lg);
				
			} else if (stmt instanceof InvokeStmt) {
				//this invoke is simple invoke stmt.
				this.simpleInvoke((HjOperator)invokeExpr, body, stmt, lg);
			} else {
				throw new RuntimeException("Unsupport stmt for Hj Operations " + stmt);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void invokeWithReturn(HjOperator invokeExpr, Body body, Stmt stmt, LocalGenerator lg) {
		// The left side of the assignment becomes the target that the generated code writes to.
		Value retValue = ((AssignStmt) stmt).getLeftOp();
		Stmt newStmt = invokeExpr.generateStmt(retValue);
		if (newStmt != null) {
			//replace insn
			body.getUnits().swapWith(stmt, newStmt);
		} else {
			List<Stmt> newStmtList = invokeExpr.generateStmts(retValue, lg);
			// If the operator yields neither a statement nor a list, the original statement stays
			// in the body.
			if (newStmtList != null) {
				//replace insn
				StmtUtils.replaceStmt(body, stmt, newStmtList);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void simpleInvoke(HjOperator invokeExpr, Body body, Stmt stmt, LocalGenerator lg) {
		Stmt newStmt = invokeExpr.generateStmt();
		if (newStmt != null) {
			//replace insn
			body.getUnits().swapWith(stmt, newStmt);
		} else {
			List<Stmt> newStmtList = null; 
			// Array accesses use the two-argument form with no target value; other operators use
			// the one-argument form.
			if (invokeExpr instanceof HjArrayAccess) {
				newStmtList = invokeExpr.generateStmts(null, lg);
			} else {
				newStmtList = invokeExpr.generateStmts(lg);
			}
			
			if (newStmtList != null) {
				//replace insn
				StmtUtils.replaceStmt(body, stmt, newStmtList);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void handleAssign(Body body, AssignStmt stmt, LocalGenerator lg){
		Value leftVal = stmt.getLeftOpBox().getValue();
		Value rightVal = stmt.getRightOpBox().getValue();
		
		// An access on the left is a store: the right value is set on it first so its generated
		// statements write that value. The left side is tested first, so an assignment with
		// accesses on both sides is treated as a store.
		if (leftVal instanceof HjArrayAccess) {
			HjArrayAccess set = (HjArrayAccess) leftVal;
			set.setArrayValue(rightVal);
			List<Stmt> stmts = set.generateStmts(lg);
			StmtUtils.replaceStmt(body, stmt, stmts);
		} else if (rightVal instanceof HjArrayAccess) {
			// An access on the right is a load whose generated statements write into the left
			// value.
			HjArrayAccess get = (HjArrayAccess) rightVal;
			List<Stmt> stmts = get.generateStmts(leftVal, lg);
			StmtUtils.replaceStmt(body, stmt, stmts);
		}
	}
}
