/*
 * Builds pieces of Jimple into a Soot method body through one shared instance: locals registered
 * with the body, identity statements that bind this or a parameter to a local at the head of the
 * unit chain, and placeholder return statements. The combined helpers add the local first and then
 * its identity statement.
 */
package soot.workstealing;

import soot.Body;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.SootMethod;
import soot.Type;
import soot.VoidType;
import soot.jimple.IdentityStmt;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.NullConstant;
import soot.jimple.Stmt;
import soot.jimple.ThisRef;

public class GenJimple {

	private static GenJimple instance = new GenJimple();

	private GenJimple() {
	}

	public static GenJimple v() {
		return instance;
	}

	public Local addLocal(Body body, String name, Type type) {
		Local newLocal = Jimple.v().newLocal(name, type);
		body.getLocals().add(newLocal);
		return newLocal;
	}

	/**
	 * The this-ref always becomes the first unit, so it lands ahead of any parameter statements
	 * added earlier.
	 */
	public void addThisRefStmt(Body body, Local leftOp, RefType rType) {
		body.getUnits().addFirst(
				Jimple.v().newIdentityStmt(leftOp,
						Jimple.v().newThisRef(rType)));
	}

	/**
	 * A parameter statement goes right after a leading this-ref, otherwise at the very front; each
	 * one takes that same slot, so adding parameters 0, 1, 2 in turn gives the order this, p2, p1,
	 * p0.
	 */
	public void addParameterRefStmt(Body body, Local leftOp, Type paramType,
			int paramNum) {
		Stmt thisStmt = null;
		// With an empty unit chain there is no first unit to inspect, so thisStmt stays null and
		// the statement is added with addFirst.
		if (body.getUnits().size() > 0) {
			thisStmt = (Stmt) body.getUnits().getFirst();
		}

		// parameter identity statements go after the this-ref statement, if any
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

	public Local addLocalAndThisRefStmt(Body body, String name, RefType rType) {
		Local thisLocal = addLocal(body, name, rType);
		addThisRefStmt(body, thisLocal, rType);
		return thisLocal;
	}

	public Local addLocalAndParameterRefStmt(Body body, String name,
			Type paramType, int paramNum) {
		Local newLocal = addLocal(body, name, paramType);
		addParameterRefStmt(body, newLocal, paramType, paramNum);
		return newLocal;
	}

	public Stmt generateReturnStmtForMethod(SootMethod sMethod) {
		Stmt retSt;
		// Types are compared by identity with Soot's shared type instances: void gets a bare
		// return, int returns -1 and any other type returns null.
		if (sMethod.getReturnType() == VoidType.v()) {
			retSt = Jimple.v().newReturnVoidStmt();
		} else if (sMethod.getReturnType() == IntType.v()) {
			retSt = Jimple.v().newReturnStmt(IntConstant.v(-1));
		} else {
			retSt = Jimple.v().newReturnStmt(NullConstant.v());
		}
		return retSt;
	}

}
