/*
 * Generates on demand the Jimple body of an accessor method: one identity statement per parameter,
 * a call to the named method of conClass, and a return of the call's result. The constructor fixes
 * the target class, name and static flag; getBody reads the accessor's own signature to find the
 * target.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.Body;
import soot.Local;
import soot.MethodSource;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;

/**
 * The body of a synthetic accessor of a method: it passes its parameters on to the method of
 * conClass (to an instance method, on its first parameter) and returns the result.
 */
public class PrivateMethodAccMethodSource implements MethodSource {
	private final SootClass conClass;
	private final String methodName;
	private final boolean isStatic;

	public PrivateMethodAccMethodSource(SootClass conClass, String methodName, boolean isStatic) {
		this.conClass = conClass;
		this.methodName = methodName;
		this.isStatic = isStatic;
	}

	public Body getBody(SootMethod accessor, String phaseName) {
		JimpleBody body = Jimple.v().newBody(accessor);
		Local base = null;
		List<Value> args = new ArrayList<Value>();
		List<Type> argTypes = new ArrayList<Type>();
		for (int i = 0; i < accessor.getParameterCount(); i++) {
			Type t = accessor.getParameterType(i);
			Local p = Jimple.v().newLocal("p" + i, t);
			body.getLocals().add(p);
			body.getUnits().add(Jimple.v().newIdentityStmt(p, Jimple.v().newParameterRef(t, i)));
			// For an instance target the first parameter becomes the receiver, so it is left out
			// of the arguments and their types; an accessor taking (A, int) calls the int method
			// on the A parameter.
			if (i == 0 && !isStatic) {
				base = p;
			} else {
				args.add(p);
				argTypes.add(t);
			}
		}
		// The target is looked up by name, the remaining parameter types and the accessor's own
		// return type, so the two return types must match.
		SootMethod target = conClass.getMethod(methodName, argTypes, accessor.getReturnType());
		InvokeExpr call;
		// Private instance methods are called with a special invoke; other instance methods
		// dispatch virtually.
		if (isStatic)
			call = Jimple.v().newStaticInvokeExpr(target.makeRef(), args);
		else if (target.isPrivate())
			call = Jimple.v().newSpecialInvokeExpr(base, target.makeRef(), args);
		else
			call = Jimple.v().newVirtualInvokeExpr(base, target.makeRef(), args);
		if (accessor.getReturnType() instanceof VoidType) {
			body.getUnits().add(Jimple.v().newInvokeStmt(call));
			body.getUnits().add(Jimple.v().newReturnVoidStmt());
		} else {
			Local result = Jimple.v().newLocal("result", accessor.getReturnType());
			body.getLocals().add(result);
			body.getUnits().add(Jimple.v().newAssignStmt(result, call));
			body.getUnits().add(Jimple.v().newReturnStmt(result));
		}
		return body;
	}
}
