/*
 * Base for complex constants that keep their real and imaginary parts as Values in two HjValueBox
 * boxes. Subclasses add only the type and clone, so equality, hashing and printing all derive from
 * the two parts.
 */
package soot.jimple;

import soot.HjToJimple.util.HjValueBox;
import soot.UnitPrinter;
import soot.Value;
import soot.util.Switch;

/** Abstract class implementing methods shared by different Complex*Constants. */
public abstract class ComplexConstant extends Constant
{
    private HjValueBox realBox;
    private HjValueBox imagBox;

    
    protected ComplexConstant(Value val_real, Value val_imag)
    {
        realBox = new HjValueBox(val_real);
        imagBox = new HjValueBox(val_imag);
    }
    
    
    public Value getReal(){
    	return realBox.getValue();
    }
    
    public Value getImag(){
    	return imagBox.getValue();
    }
    

    
    @Override
    public int hashCode()
    {
        // Java masks int shift distances to five bits, so >>>32 shifts by zero and the result is
        // the plain product of the two part hashes.
        return realBox.getValue().hashCode() * (imagBox.getValue().hashCode()>>>32);
    }

    @Override
    public boolean equals(Object c)
    {
        if (c instanceof ComplexConstant)
        {
            ComplexConstant cc = (ComplexConstant)c;
            // Parts are compared by reference, so constants built from distinct but equal Value
            // objects are not equal.
            return cc.realBox.getValue() == realBox.getValue() && cc.imagBox.getValue() == imagBox.getValue();
        }
        return false;
    }

    @Override
    public boolean equivTo(Object o)
    {
        if (!(o instanceof ComplexConstant))
            return false;
        // The instanceof check repeats the one in equals, so equivalence is the same as equality.
        return equals(o);
    }

    @Override
    public int equivHashCode()
    {
        return hashCode();
    }

    @Override
    public String toString()
    {
        // Renders as "(real, imag)" using each part's own toString.
        return "(" + realBox.getValue() + ", " + imagBox.getValue() + ")";
    }


    
    @Override
    public void toString(UnitPrinter up)
    {
        up.literal(toString());
    }
    
    @Override
	public void apply(Switch sw) {
	}
}
