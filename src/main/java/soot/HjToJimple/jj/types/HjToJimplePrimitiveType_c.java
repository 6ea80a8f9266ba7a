/*
 * Primitive type whose constant-conversion check accepts a value whose boxed class matches the
 * kind, any non-null value for complex kinds, or an integer-like constant that fits byte, short or
 * char. A type with a constraint must also satisfy it.
 */
package soot.HjToJimple.jj.types;

import polyglot.ext.hj.ast.HjSpecial;
import polyglot.ext.hj.types.HjPrimitiveType_c;
import polyglot.ext.hj.types.HjType;
import polyglot.ext.hj.types.HjTypeSystem;
import polyglot.ext.hj.types.constr.C_Lit;
import polyglot.ext.hj.types.constr.C_Lit_c;
import polyglot.ext.hj.types.constr.C_Special;
import polyglot.ext.hj.types.constr.C_Special_c;
import polyglot.ext.hj.types.constr.Constraint;
import polyglot.ext.hj.types.constr.Constraint_c;
import polyglot.types.PrimitiveType;
import polyglot.types.TypeSystem;

public class HjToJimplePrimitiveType_c extends HjPrimitiveType_c {

    public HjToJimplePrimitiveType_c(TypeSystem ts, PrimitiveType.Kind kind) {
	super(ts, kind);
    }
    
    @Override
    public boolean numericConversionValidImpl(Object value) {
	HjType type = this;
	
	HjTypeSystem ts = (HjTypeSystem) type.typeSystem();
	Object o = type.rootType();
	// A type that is its own root has no constraint, so the plain test alone decides.
	if (type == o) {
	    return numericConversionTest(value);
	}
	boolean result = numericConversionTest(value);
	if (!result)
	    return result;
	// Builds the binding self equals the value over the root type and asks the type system whether
	// the type's real clause entails it; a failed plain test has already returned false.
	C_Special self = new C_Special_c(HjSpecial.SELF, (HjType) o);

	C_Lit val = new C_Lit_c(value, (HjType) o);

	Constraint constraint = Constraint_c.makeBinding(self, val, ts);

	return ts.entailsClause(type.realClause(), constraint);
    }

    private boolean numericConversionTest(Object value) {
	// A null value never converts.
	if (null == value) {
	    return false;
	}
	// Complex kinds accept any non-null value whatever its class; other kinds need an exact class
	// match, so an Integer does not pass for long here.
	if ((isLong() && value instanceof Long)
		|| (isInt() && value instanceof Integer)
		|| (isFloat() && value instanceof Float)
		|| (isDouble() && value instanceof Double)
		|| (isChar() && value instanceof Character)
		|| (isShort() && value instanceof Short)
		|| ((isByte() && value instanceof Byte) || isComplex32()
			|| isComplex64())) {
	    return true;
	}
	// An int, short, byte or char constant also narrows to byte, short or char when its value
	// fits, as Java assigns constants; the range check is the plain primitive type's.
	if ((isByte() || isShort() || isChar()) && (value instanceof Integer || value instanceof Short
		|| value instanceof Byte || value instanceof Character)) {
	    return super.numericConversionValidImpl(value);
	}

	return false;
    }
}
