/*
 * Describes a wrapped value that is either one local or an array access (base, index, optional
 * offset). Each part sits in a value box, so getUseBoxes can expose it.
 */
package soot.HjToJimple.util;

import java.util.List;

import soot.Local;
import soot.Value;
import soot.ValueBox;

public interface HjObject {
	public List getUseBoxes();
	public boolean isArrayAccess();
	public boolean isConstant();
	public Local getArrayLocal();
	public void setArrayLocal(Local arrayBase);
	public Value getArrayIndex();
	public void setArrayIndex(Value arrayIndex);
	public Value getArrayOffset();
	public void setArrayOffset(Value arrayIndex);
	public ValueBox getLocalValueBox();
	public Value getLocalValue();
	public void setLocalValue(Local local);
	public HjObject clone();
	public String toString();
}
