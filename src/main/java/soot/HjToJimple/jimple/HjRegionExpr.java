package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.SootMethod;
import soot.SootMethodRef;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.util.Switch;

/**
 * Defaults shared by region entries and exits: a region stands in as an invoke expression with no
 * method and no arguments, defines nothing, prints its text and is ignored by switches.
 */
public abstract class HjRegionExpr implements Region {

	public List getDefBoxes() {
		return Collections.emptyList();
	}

	public abstract Object clone();

	public void toString(UnitPrinter up) {
		up.literal(toString());
	}

	/**
	 * Does nothing, so switch-based visitors pass over regions.
	 */
	public void apply(Switch sw) {
	}

	/**
	 * Equivalent only when equals holds, while equivHashCode uses the printed text, so distinct
	 * regions of the same kind share a hash.
	 */
	public boolean equivTo(Object o) {
		return this.equals(o);
	}

	public int equivHashCode() {
		return this.toString().hashCode();
	}

	/**
	 * Regions carry no method, so setting one fails.
	 */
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

	/**
	 * Any index gives null rather than an index error.
	 */
	public Value getArg(int index) {
		return null;
	}

	public int getArgCount() {
		return 0;
	}

	public void setArg(int index, Value arg) {
		throw new RuntimeException("Region expr can not be set args");
	}

	public ValueBox getArgBox(int index) {
		return null;
	}
}
