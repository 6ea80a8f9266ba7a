/*
 * Rewrites invoke statements that call a method on a given receiver local into static calls of
 * synthetic access methods built by AccessMethodsGenerator. Both checks act only when the called
 * method returns a reference type or is not public. An instance call on the receiver is replaced;
 * other calls in that case yield null. Otherwise checkInvoke returns the statement unchanged,
 * while checkAssign returns null. A single shared instance is reached through v().
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.Body;
import soot.Local;
import soot.RefType;
import soot.SootMethod;
import soot.jimple.AssignStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.VirtualInvokeExpr;

public class AccessMethods {
	private static AccessMethods accessMethods = new AccessMethods();

	public static AccessMethods v() {
		return accessMethods;
	}

	public InvokeStmt checkInvoke(Body body, InvokeStmt invStmt, Local receiver, Local inside) {

		// The inside argument is overwritten, so the receiver itself becomes the first argument of
		// the access call.
		inside = receiver;
		InvokeExpr invEx = invStmt.getInvokeExpr();
		if ((invEx.getMethod().getReturnType() instanceof RefType) || !invEx.getMethod().isPublic()) {

			// The base must be the very same receiver object (== comparison), not merely an equal
			// local.
			if ((invEx instanceof VirtualInvokeExpr || invEx instanceof SpecialInvokeExpr
					|| invEx instanceof InterfaceInvokeExpr) && ((InstanceInvokeExpr) invEx).getBase() == receiver) {
				// replace with access call(this)
				SootMethod pasmeth = AccessMethodsGenerator.addGetMethodAccessMeth(invEx.getMethod());

				// Receiver first, then the original arguments, matching the accessor's parameters
				// for an instance method: the declaring class type followed by the target's
				// parameter types.
				List paramList = new ArrayList();
				paramList.add(inside);
				paramList.addAll(invEx.getArgs());

				invEx = Jimple.v().newStaticInvokeExpr(pasmeth.makeRef(), paramList);

				return Jimple.v().newInvokeStmt(invEx);
			} else
				return null;
		}
		return invStmt;
	}

	public AssignStmt checkAssign(Body body, AssignStmt assignStmt, Local receiver, Local inside) {
		inside = receiver;
		if (assignStmt.getRightOp() instanceof InvokeExpr) {
			InvokeExpr invEx = (InvokeExpr) assignStmt.getRightOp();

			if (invEx.getMethod() == null)
				System.out.println("wrong invoke method? " + invEx);
			if ((invEx.getMethod().getReturnType() instanceof RefType) || !invEx.getMethod().isPublic()) {
				// The left side is cast to Local, so an assignment to a field or array element
				// would throw ClassCastException here.
				Local leftOp = (Local) assignStmt.getLeftOp();

				if ((invEx instanceof VirtualInvokeExpr || invEx instanceof SpecialInvokeExpr
						|| invEx instanceof InterfaceInvokeExpr)
						&& ((InstanceInvokeExpr) invEx).getBase() == receiver) {
					// replace with access call(this)

					// create access method and pass
					SootMethod pasmeth = AccessMethodsGenerator.addGetMethodAccessMeth(invEx.getMethod());

					List paramList = new ArrayList();
					paramList.add(inside);
					paramList.addAll(invEx.getArgs());

					invEx = Jimple.v().newStaticInvokeExpr(pasmeth.makeRef(), paramList);

					return Jimple.v().newAssignStmt(leftOp, invEx);
				} else
					return null;
			}
		}
		// Reached when the right side is not an invoke, or the method is public and returns a
		// non-reference type.
		return null;
	}
}
