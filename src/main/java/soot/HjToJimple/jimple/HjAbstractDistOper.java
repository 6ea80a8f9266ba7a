/*
 * Base class for distribution operations, giving inert defaults to the Soot value and invoke-like
 * methods that HjDistOper requires. Its type is void, it has no use or def boxes, arguments or
 * method, and its statement generators return null. Cloning, visiting, setting a method ref and
 * setting an argument all throw RuntimeException, so a subclass that needs any of them must
 * override it.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.Stmt;
import soot.util.Switch;

public abstract class HjAbstractDistOper implements HjDistOper {

	public List getUseBoxes() {
		return Collections.emptyList();
	}

	public List getDefBoxes() {
		return Collections.emptyList();
	}

	public Stmt generateStmt() {
		return null;
	}

	public List<Stmt> generateStmts(LocalGenerator lg) {
		return null;
	}

	public Stmt generateStmt(Value retValue) {
		return null;
	}

	public List<Stmt> generateStmts(Value retValue, LocalGenerator lg) {
		return null;
	}

	public String toString() {
		return "HjDist Operation";
	}

	/**
	 * Prints nothing, so a unit printer shows no text for this operation unless a subclass
	 * overrides it.
	 */
	public void toString(UnitPrinter up) {
	}

	public Object clone() {
		throw new RuntimeException("Abstract DistOper can not be cloned");
	}

	public void apply(Switch sw) {
		throw new RuntimeException("This should not happen");
	}

	/**
	 * The hash comes from toString, so every subclass that keeps the default text gets the same
	 * value.
	 */
	public int equivHashCode() {
		return this.toString().hashCode();
	}

	public boolean equivTo(Object c) {
		return this.equals(c);
	}

	@Override
	public void setMethodRef(SootMethodRef smr) {
		throw new RuntimeException("Region expr can not be set method ref");

	}

	@Override
	public SootMethodRef getMethodRef() {
		return null;
	}

	@Override
	public SootMethod getMethod() {
		return null;
	}

	@Override
	public List getArgs() {
		return Collections.emptyList();
	}

	@Override
	public Value getArg(int index) {
		return null;
	}

	@Override
	public int getArgCount() {
		return 0;
	}

	@Override
	public void setArg(int index, Value arg) {
		throw new RuntimeException("RegionOper expr can not be set args");
	}

	@Override
	public ValueBox getArgBox(int index) {
		return null;
	}

	/**
	 * Reports void, so the operation yields no value unless a subclass overrides getType.
	 */
	@Override
	public Type getType() {
		return VoidType.v();
	}
}
