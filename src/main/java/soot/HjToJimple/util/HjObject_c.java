/*
 * Holds either a single value box or an array-access set of boxes. Each setter creates its box on
 * first use and afterwards writes into the same box object, so a box already handed out by
 * getLocalValueBox or getUseBoxes stays the one in use. getUseBoxes prefers the single box when
 * both forms are present, while toString prefers the array form.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.List;

import soot.Local;
import soot.Value;
import soot.ValueBox;

public class HjObject_c implements HjObject {
	// hj array
	protected HjValueBox arrayLocalBox;
	protected HjValueBox indexValueBox;
	protected HjValueBox offsetValueBox;
	// hj dist
	protected HjValueBox localValueBox;
	
	public HjObject_c(){
		
	}
	
	public HjObject_c(Value local){
		this.localValueBox = new HjValueBox(local);
	}
	
	public HjObject_c(Local local){
		this.localValueBox = new HjValueBox(local);
	}
	
	public HjObject_c(Local array, Value index){
		this.arrayLocalBox = new HjValueBox(array);
		this.indexValueBox = new HjValueBox(index);
	}
	
	public HjObject_c(Local array, Value index, Value offset){
		this.arrayLocalBox = new HjValueBox(array);
		this.indexValueBox = new HjValueBox(index);
		this.offsetValueBox = new HjValueBox(offset);
	}

	/**
	 * The offset box is optional and does not affect the answer.
	 */
	public boolean isArrayAccess() {
		return arrayLocalBox != null && indexValueBox != null;
	}
	
	public boolean isConstant(){
		return false;
	}

	public Local getArrayLocal() {
		// Throws a NullPointerException if no base has been set; getArrayIndex behaves the same
		// way without an index.
		return (Local)arrayLocalBox.getValue();
	}

	public void setArrayLocal(Local arrayBase) {
		if(arrayLocalBox == null)
			arrayLocalBox = new HjValueBox(arrayBase);
		else
			arrayLocalBox.setValue(arrayBase);
	}

	public Value getArrayIndex() {
		return indexValueBox.getValue();
	}

	public void setArrayIndex(Value arrayIndex) {
		if(indexValueBox == null)
			indexValueBox = new HjValueBox(arrayIndex);
		else
			indexValueBox.setValue(arrayIndex);
	}

	public Value getArrayOffset() {
		if(offsetValueBox != null)
			return offsetValueBox.getValue();
		else
			return null;
	}

	public void setArrayOffset(Value arrayIndex) {
		if(offsetValueBox == null)
			offsetValueBox = new HjValueBox(arrayIndex);
		else
			offsetValueBox.setValue(arrayIndex);
	}

	public Value getLocalValue() {
		if(localValueBox != null)
			return localValueBox.getValue();
		else
			return null;
	}

	public void setLocalValue(Local local) {
		if(localValueBox == null)
			localValueBox = new HjValueBox(local);
		else
			localValueBox.setValue(local);
	}
	
	public ValueBox getLocalValueBox(){
		return localValueBox;
	}

	/**
	 * The single value takes priority: an object holding both forms reports only the local box.
	 * Holding neither form throws an Error.
	 */
	public List getUseBoxes() {
		List localList = new ArrayList();
		if(localValueBox != null){
			localList.add(localValueBox);
		} else if(arrayLocalBox != null && indexValueBox != null){
			localList.add(arrayLocalBox);
			localList.add(indexValueBox);
			if(offsetValueBox != null)
				localList.add(offsetValueBox);
		} else {
			throw new Error("Wrong Hj Object " + super.toString() + " -->" + this.getClass().getName());
		}
		return localList;
	}

	/**
	 * Returns null here; both subclasses shown override it.
	 */
	public HjObject clone() {
		return null;
	}
	
	public String toString()
	{
		// Falls back to the local value, which throws if neither form has been set.
		if(arrayLocalBox != null && indexValueBox != null){
			return (arrayLocalBox.getValue() + "[" + indexValueBox.getValue() + "]");
		} else
			return localValueBox.getValue().toString();
	}
}
