/*
 * Base class for array operations that are also concrete references, giving inert defaults for the
 * Soot value and invoke-style methods. Use and def boxes are empty, the four statement generators
 * return null, and argument queries report none. Setting a method ref or an argument throws, as
 * does visiting with a switch. Subclasses must supply toString and clone.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.HjToJimple.LocalGenerator;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.jimple.ConcreteRef;
import soot.jimple.Stmt;
import soot.util.Switch;

@SuppressWarnings("unchecked")
public abstract class HjAbstractArrayOper implements HjArrayOper, ConcreteRef {

	public List getUseBoxes() {
		return Collections.emptyList();
	}

	public List getDefBoxes() {
		return Collections.emptyList();
	}

	public abstract String toString();

	/**
	 * Prints the subclass's toString text verbatim as one literal.
	 */
	public void toString(UnitPrinter up) {
		up.literal(this.toString());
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

	public abstract Object clone();

	public void apply(Switch sw) {
		throw new RuntimeException("This should not happen " + this.getClass().getName());
	}

	/**
	 * Operations with equal text get equal equivalence hashes, while equivTo falls back to equals.
	 */
	public int equivHashCode() {
		return this.toString().hashCode();
	}

	public boolean equivTo(Object c) {
		return this.equals(c);
	}

	public void setMethodRef(SootMethodRef smr) {
		throw new RuntimeException("Region expr can not be set method ref");
	}

	public SootMethodRef getMethodRef() {
		return null;
	}

	public SootMethod getMethod() {
		return null;
	}

	public List getArgs() {
		return Collections.emptyList();
	}

	public Value getArg(int index) {
		return null;
	}

	public int getArgCount() {
		return 0;
	}

	public void setArg(int index, Value arg) {
		throw new RuntimeException("RegionOper expr can not be set args");
	}

	public ValueBox getArgBox(int index) {
		return null;
	}
}
