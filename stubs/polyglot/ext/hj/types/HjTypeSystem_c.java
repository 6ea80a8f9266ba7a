/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.ext.hj.types.constr.Constraint;
import polyglot.types.Type;
import polyglot.types.TypeSystem_c;

/** The HJ type system. The stand-in knows no HJ classes and has no constraint solver. */
public class HjTypeSystem_c extends TypeSystem_c implements HjTypeSystem {
    private static UnsupportedOperationException noHj(String what) {
        return new UnsupportedOperationException(what + ": the stand-in type system has no HJ types");
    }

    public boolean isPoint(Type t) {
        throw noHj("isPoint");
    }

    public boolean isRegion(Type t) {
        throw noHj("isRegion");
    }

    public boolean isDistribution(Type t) {
        throw noHj("isDistribution");
    }

    public boolean isHjArrayView(Type t) {
        throw noHj("isHjArrayView");
    }

    public boolean entailsClause(Constraint c1, Constraint c2) {
        throw noHj("entailsClause");
    }
}
