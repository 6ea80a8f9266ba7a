/*
 * Adds, ahead of existing catch blocks in a method body, a handler that catches
 * UnCatchableWorkerException and rethrows it. For each trap it keeps, it builds a nop, an identity
 * statement binding the caught exception to a fresh local, and a throw of that local, and splices
 * them into the unit chain. A new trap over the same range is placed before the original in the
 * trap chain, so this exception is matched before the existing handlers. The exception class is
 * resolved once, in the constructor.
 */
package soot.workstealing;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import soot.Body;
import soot.Local;
import soot.Scene;
import soot.SootClass;
import soot.Trap;
import soot.Unit;
import soot.Value;
import soot.jimple.IdentityStmt;
import soot.jimple.ThrowStmt;
import soot.jimple.internal.JCaughtExceptionRef;
import soot.jimple.internal.JIdentityStmt;
import soot.jimple.internal.JNopStmt;
import soot.jimple.internal.JThrowStmt;
import soot.jimple.internal.JTrap;
import soot.jimple.internal.JimpleLocal;
import soot.util.Chain;
import soot.util.HashChain;

public class WstExceptionInjector {

	private SootClass wstRuntimeExceptionClass;
	/**
	 * Numbers the generated locals; the first handler binds e_gen0, the next e_gen1, and so on for
	 * the life of this injector.
	 */
	private int counter = 0;

	public WstExceptionInjector() {
		wstRuntimeExceptionClass = Scene.v().getSootClass(
				"hj.runtime.wst.adaptive.UnCatchableWorkerException");
	}

	public static boolean needExceptionInjection(Body b) {
		// Only a body with at least one trap gets handlers; zero traps means nothing to inject.
		return (b.getTraps().size()>0);
	}

	public void injectWstException(Body methodBody) {
		Chain<Trap> trapsList = methodBody.getTraps();
		// A try with two catch clauses has two traps sharing a begin unit, so only the first gets
		// a worker handler; placed before it, the new trap also precedes the others.
		List<Trap> tryCatchList = identifyTryCatch(trapsList);
		Iterator<Trap> iterator = tryCatchList.iterator();
		while (iterator.hasNext()) {
			insertWstExceptionCatchBlock(methodBody, iterator.next());
		}

	}

	// adds a rethrowing handler for the worker exception ahead of the existing catch block
	private void insertWstExceptionCatchBlock(Body methodBody, Trap tryCatchTrap) {
		Chain<Unit> newStmts = new HashChain<Unit>();
		Chain<Local> newLocals = new HashChain<Local>();
		// The new units and locals are collected in fresh chains first, and createWstHandlerStmt
		// returns the nop that heads them for use as the trap's handler.
		Unit wstHandler = createWstHandlerStmt(newStmts, newLocals);

		Unit firstCatchBlockStmt = tryCatchTrap.getHandlerUnit();
		// The handler units go directly before the existing catch block, after its predecessor. A
		// try range that runs up to the catch block (a try body ending in a throw) holds that
		// spot, so they then go after the last unit, out of every range.
		insertWstHandlerStmt(methodBody, tryCatchTrap.getEndUnit() == firstCatchBlockStmt
				? methodBody.getUnits().getLast() : methodBody.getUnits().getPredOf(firstCatchBlockStmt),
				newStmts, newLocals);
		// The new trap covers the same begin and end units as the original trap.
		Trap newTrap = createWstExceptionTrap(tryCatchTrap.getBeginUnit(),
				tryCatchTrap.getEndUnit(), wstHandler);
		methodBody.getTraps().insertBefore(newTrap, tryCatchTrap);

	}

	private void insertWstHandlerStmt(Body methodBody, Unit pred,
			Chain<Unit> newStmts, Chain<Local> newLocals) {
		// The collected units are inserted in their chain order, so the nop, identity and throw
		// statements stay in sequence after pred.
		methodBody.getUnits().insertAfter(newStmts, pred);
		methodBody.getLocals().addAll(newLocals);

	}

	private Trap createWstExceptionTrap(Unit begin, Unit end, Unit handler) {
		SootClass exception = getWstRuntimeExceptionClass();
		return new JTrap(exception, begin, end, handler);
	}

	private Unit createWstHandlerStmt(Chain<Unit> newStmts, Chain<Local> newLocals) {
		Unit handlerBegin = new JNopStmt();
		Local idLocal = new JimpleLocal(getNewLocalName(),
				getWstRuntimeExceptionClass().getType());
		Value idValue = new JCaughtExceptionRef();
		IdentityStmt idStmt = new JIdentityStmt(idLocal, idValue);
		ThrowStmt throwStmt = new JThrowStmt(idLocal);
		newStmts.add(handlerBegin);
		newStmts.add(idStmt);
		newStmts.add(throwStmt);
		newLocals.add(idLocal);
		return handlerBegin;
	}

	private String getNewLocalName() {
		return "e_gen" + getCounter();
	}

	private int getCounter() {
		return counter++;
	}

	// keeps only the first trap for each distinct begin unit
	public List<Trap> identifyTryCatch(Chain<Trap> trapsList) {
		// Example: traps T1 and T2 beginning at unit a and T3 at unit b give [T1, T3]; input order
		// is kept.
		List beginList = new LinkedList<Unit>();
		List newTrapList = new LinkedList<Trap>();
		Iterator<Trap> iterator = trapsList.iterator();
		while (iterator.hasNext()) {
			Trap trap = iterator.next();
			if (!beginList.contains(trap.getBeginUnit())) {
				beginList.add(trap.getBeginUnit());
				newTrapList.add(trap);
			}

		}
		return newTrapList;
	}

	private SootClass getWstRuntimeExceptionClass() {
		return wstRuntimeExceptionClass;
	}

}
