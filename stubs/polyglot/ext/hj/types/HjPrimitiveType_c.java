/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.ext.hj.types.constr.Constraint;
import polyglot.types.PrimitiveType_c;
import polyglot.types.Type;
import polyglot.types.TypeSystem;

/** A primitive type of HJ with no dependent clause. */
public class HjPrimitiveType_c extends PrimitiveType_c implements HjPrimitiveType, HjType {
    public HjPrimitiveType_c(TypeSystem ts, Kind kind) {
        super(ts, kind);
    }

    public boolean isComplex32() {
        return kind == COMPLEX_32;
    }

    public boolean isComplex64() {
        return kind == COMPLEX_64;
    }

    public Type rootType() {
        return this;
    }

    public Constraint realClause() {
        throw new UnsupportedOperationException("the stand-in type system has no dependent clauses");
    }
}
