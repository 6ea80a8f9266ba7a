package soot.jimple;

import soot.ComplexFloatType;
import soot.Type;
import soot.Value;

/**
 * Complex Float datatype with type ComplexFloat and ComplexConstant values.
 */
public class ComplexFloatConstant extends ComplexConstant
{
    /**
     * Instances are made only through v(), which returns a new object on each call.
     */
    private ComplexFloatConstant(Value val_real, Value val_imag)
    {
        super(val_real, val_imag);
    }

    /** Creates a new constant from the given real and imaginary parts. **/
    public static ComplexFloatConstant v(Value val_real, Value val_imag)
    {
        return new ComplexFloatConstant(val_real, val_imag);
    }

    @Override
	public Type getType()
    {
        return ComplexFloatType.v();
    }
    
    /**
     * The copy shares the same part values as this constant; only the boxes are new.
     */
    @Override
    public Object clone(){
    	return new ComplexFloatConstant(getReal(), getImag());
    }
}
