/*
 * Models a distribution restricted by a right-hand value and lowers it to a Jimple restriction
 * call. The left operand is wrapped as a distribution and the right operand is held in a value
 * box. generateStmts first turns each non-local operand into a fresh local, lowering nested
 * operators along the way. It then looks up a restriction method on the distribution's class. That
 * method must take the right operand's type and return the result value's type. Finally it assigns
 * the call's result to the result value. The expression's type is the left distribution's type.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.Dist_c;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.jimple.AssignStmt;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjDistOr extends HjAbstractDistOper implements HjDistOper {
	/**
	 * The no-argument constructor leaves this and rValBox null, so getUseBoxes, clone, toString,
	 * getType and generateStmts need the two-argument constructor.
	 */
	protected Dist lDist;

	protected ValueBox rValBox;

	public HjDistOr() {
		super();
	}

	public HjDistOr(Value lDistValue, Value rVal) {
		lDist = new Dist_c(lDistValue);
		rValBox = new HjValueBox(rVal);
	}

	public List getUseBoxes() {
		ArrayList useBoxes = new ArrayList();
		useBoxes.addAll(lDist.getUseBoxes());
		List valUseBoxes = rValBox.getValue().getUseBoxes();
		// A right value with no nested use boxes, such as a plain local, reports its own box so
		// that it still counts as a use.
		if (valUseBoxes.size() == 0)
			useBoxes.add(rValBox);
		else
			useBoxes.addAll(valUseBoxes);
		return useBoxes;
	}

	public List<Stmt> generateStmts(LocalGenerator lg) {
		return generateStmts(lg.generateLocal(getType()), lg);
	}

	/**
	 * retValue must not be null, because its type selects the restriction overload and it receives
	 * the result. The one-argument overload passes a fresh local of the distribution's type.
	 */
	public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
		ArrayList<Stmt> stmts = new ArrayList<Stmt>();
		Local distLocal;
		Value distValue = lDist.getDistValue();
		if (distValue instanceof Local) {
			distLocal = (Local) distValue;
		} else {
			distLocal = lg.generateLocal(distValue.getType());
			// Operands are lowered left then right, so their statements come before the
			// restriction call in that order.
			checkNestedHjOper(distValue, distLocal, stmts, lg);
		}
		ArrayList paramList = new ArrayList();
		ArrayList typeList = new ArrayList();
		Value rightValue = rValBox.getValue();
		Local rightLocal;
		if (rightValue instanceof Local) {
			rightLocal = (Local) rightValue;
		} else {
			rightLocal = lg.generateLocal(rightValue.getType());
			checkNestedHjOper(rightValue, rightLocal, stmts, lg);
		}
		paramList.add(rightLocal);
		typeList.add(rightLocal.getType());
		// The distribution local must have a reference type, or this cast fails.
		SootClass distClass = ((RefType) distLocal.getType()).getSootClass();
		SootMethod restMethod = Util.getMethodFromCH(distClass, "restriction",
				typeList, retValue.getType());
		AssignStmt assignStmt = Jimple.v().newAssignStmt(
				retValue,
				Jimple.v().newVirtualInvokeExpr(distLocal, restMethod.makeRef(),
						paramList));
		stmts.add(assignStmt);
		return stmts;
	}

	protected void checkNestedHjOper(Value distValue, Local retLocal,
			List<Stmt> stmts, LocalGenerator lg) {
		if (distValue instanceof HjOperator) {
			// A single-statement lowering is preferred; a null result falls back to the
			// multi-statement form.
			Stmt stmt = ((HjOperator) distValue).generateStmt(retLocal);
			if (stmt != null)
				stmts.add(stmt);
			else
				stmts.addAll(((HjOperator) distValue).generateStmts(retLocal,
						lg));
		} else {
			// Values that are not operators are copied into the local with a plain assignment.
			stmts.add(Jimple.v().newAssignStmt(retLocal, distValue));
		}
	}

	public Object clone() {
		return new HjDistOr(lDist.getDistValue(), rValBox.getValue());
	}

	public String toString() {
		return "HjDistOr(" + lDist + " | " + rValBox.getValue() + ")";
	}

	public Type getType() {
		return lDist.getDistValue().getType();
	}
}
