/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.ext.hj.types.constr.C_Var;
import polyglot.frontend.Source;
import polyglot.types.LazyClassInitializer;
import polyglot.types.ParsedClassType_c;
import polyglot.types.Type;
import polyglot.types.TypeSystem;

/** A class type of HJ built from source. The stand-in knows no dependent properties. */
public class HjParsedClassType_c extends ParsedClassType_c implements HjParsedClassType {
    public HjParsedClassType_c(TypeSystem ts, LazyClassInitializer init, Source fromSource) {
        super(ts, init, fromSource);
    }

    /** The superclass. */
    public Type mySuperType() {
        return superType;
    }

    public boolean isBased() {
        return false;
    }

    public C_Var base() {
        return null;
    }

    public boolean isZeroBased() {
        return false;
    }

    public boolean isOffsetSet() {
        return false;
    }

    public boolean isZeroOffset() {
        return false;
    }

    public C_Var offset() {
        return null;
    }
}
