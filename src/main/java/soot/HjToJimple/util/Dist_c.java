/*
 * Stores a dist in the local value box inherited from HjObject_c; reads and writes go through that
 * box.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Type;
import soot.Value;

public class Dist_c extends HjObject_c implements Dist {
	
	public Dist_c(){
		
	}
	
	public Dist_c(Local local){
		super(local);
	}
	
	public Dist_c(Value value){
		super(value);
	}

	public Value getDistValue() {
		return this.getLocalValue();
	}

	public void setDist(Local dist) {
		this.setLocalValue(dist);
	}

	/**
	 * Throws when no value has been set, since getLocalValue then returns null.
	 */
	public Type getDistType() {
		return this.getLocalValue().getType();
	}

	/**
	 * The copy shares the same value in a new box.
	 */
	public HjObject clone() {
		if(this.getLocalValue() != null)
			return new Dist_c(this.getLocalValue());
		else
			return new Dist_c();
	}
	
	@Override
	public String toString()
	{
		return "Dist: " + this.getDistValue();
	}
}
