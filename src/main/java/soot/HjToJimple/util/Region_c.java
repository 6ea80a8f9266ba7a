/*
 * Region implementation that keeps its local in the HjObject_c value slot. getRegionLocal casts
 * the stored value to Local, so an instance built from a non-Local Value throws ClassCastException
 * when read.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Value;

public class Region_c extends HjObject_c implements Region {

	public Region_c() {
		super();
	}

	public Region_c(Local regionLocal) {
		super(regionLocal);
	}

	public Region_c(Value regionValue) {
		super(regionValue);
	}

	public Local getRegionLocal() {
		return (Local) getLocalValue();
	}

	public void setRegionLocal(Local regionLocal) {
		setLocalValue(regionLocal);
	}

	@Override
	public HjObject clone() {
		// New instance that shares the same value rather than copying it.
		if (getLocalValue() != null)
			return new Region_c(getLocalValue());
		else
			return new Region_c();
	}

	/**
	 * Prints "Region: null" when no value is held.
	 */
	@Override
	public String toString() {
		return "Region: " + getLocalValue();
	}
}
