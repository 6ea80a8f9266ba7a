/*
 * Baf instruction printed as asyncinvoke that calls a method reference. It consumes one stack
 * value per declared parameter and yields one result unless the return type is void. clone
 * rebuilds it from the same reference, and apply dispatches to no switch case.
 */
package soot.baf.internal;

import soot.SootMethodRef;
import soot.VoidType;
import soot.baf.AsyncInvokeInst;
import soot.util.Switch;

public class BAsyncInvokeInst extends AbstractInvokeInst implements AsyncInvokeInst {

	public BAsyncInvokeInst(SootMethodRef methodRef) {
		this.methodRef = methodRef;
	}

	@Override
	public int getInCount() {
		return methodRef.parameterTypes().size();
	}

	@Override
	public Object clone() {
		return new BAsyncInvokeInst(methodRef);
	}

	@Override
	public int getOutCount() {
		if (methodRef.returnType() instanceof VoidType) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public String getName() {
		return "asyncinvoke";
	}

	@Override
	public void apply(Switch sw) {
	}

}
