/*
 * Keeps the array in the inherited local value box, not the array/index boxes. isArrayAccess
 * therefore stays false unless setArrayLocal and setArrayIndex are called.
 */
package soot.HjToJimple.util;

import soot.Local;
import soot.Value;

public class HjArray_c extends HjObject_c implements HjArray {
	
	public HjArray_c(){
		
	}
	
	public HjArray_c(Local array){
		super(array);
	}

	public Value getHjArray() {
		return this.getLocalValue();
	}
	
	public void setHjArray(Local array){
		this.setLocalValue(array);
	}

	public HjObject clone() {
		if(this.getLocalValue() != null)
			return new HjArray_c((Local)this.getLocalValue());
		else
			return new HjArray_c();
	}
	
	@Override
	public String toString()
	{
		return "HjArray: " + this.getHjArray();
	}
}
