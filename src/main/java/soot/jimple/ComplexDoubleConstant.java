package soot.jimple;

import soot.ComplexDoubleType;
import soot.Type;
import soot.Value;

/**
 * Complex Double datatype with type ComplexDouble and ComplexConstant values.
 */
public class ComplexDoubleConstant extends ComplexConstant
{
    /**
     * Instances are made only through v(), which returns a new object on each call.
     */
    private ComplexDoubleConstant(Value val_real, Value val_imag)
    {
        super(val_real, val_imag);
    }

    /** Creates a new constant from the given real and imaginary parts. **/
    public static ComplexDoubleConstant v(Value val_real, Value val_imag)
    {
        return new ComplexDoubleConstant(val_real, val_imag);
    }

    @Override
	public Type getType()
    {
        return ComplexDoubleType.v();
    }
    
    /**
     * The copy shares the same part values as this constant; only the boxes are new.
     */
    @Override
    public Object clone(){
    	return new ComplexDoubleConstant(getReal(), getImag());
    }
}
