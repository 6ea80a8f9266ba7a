/*
 * Invoke expression for async calls, exposing its type and Switch dispatch.
 */
package soot.HjToJimple.jimple;

import soot.Type;
import soot.jimple.InvokeExpr;
import soot.util.Switch;

public interface AsyncInvokeExpr extends InvokeExpr {

	public Type getType();
	public void apply(Switch sw);

}
