/*
 * Stands for the current place as a distribution operator and lowers it to Jimple. Unless the
 * runtime uses work stealing, it emits two statements: one loads the current place into a fresh
 * hj.lang.place local, and one converts that local into the given result value. It has no
 * operands, so it reports no use boxes.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.Local;
import soot.Scene;
import soot.SootClass;
import soot.Type;
import soot.Value;
import soot.jimple.Stmt;

public class HjDistHere extends HjAbstractDistOper implements HjDistOper {

	public HjDistHere() {
		super();
	}

	public List getUseBoxes() {
		return Collections.emptyList();
	}

	public List<Stmt> generateStmts(LocalGenerator lg) {
		// The null result value is passed to the place conversion factory as it is.
		return generateStmts(null, lg);
	}

	public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
		ArrayList<Stmt> stmts = new ArrayList<Stmt>();
		// Under work stealing the list is empty, so retValue is never assigned.
		if(TargetedHjRuntime.isRuntimeWorkStealing()) //if using work stealing, no statements are generated
			return stmts;
		SootClass hjLPlaceClass = Scene.v().getSootClass("hj.lang.place");
		Local placeLocal = lg.generateLocal(hjLPlaceClass.getType());
		Stmt assignStmt = HjStmtFactory.here(placeLocal);
		stmts.add(assignStmt);
		assignStmt = HjStmtFactory.asPlace(retValue, placeLocal);
		stmts.add(assignStmt);
		return stmts;
	}

	public Object clone() {
		return new HjDistHere();
	}

	public String toString() {
		return "HjDistHere";
	}

	public Type getType() {
		return Scene.v().getSootClass("hj.lang.place").getType();
	}
}
