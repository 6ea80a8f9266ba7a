/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.ext.hj.types.constr.Constraint;
import polyglot.types.Type;
import polyglot.types.TypeSystem;

/** The HJ type system. */
public interface HjTypeSystem extends TypeSystem {
    boolean isPoint(Type t);

    boolean isRegion(Type t);

    boolean isDistribution(Type t);

    boolean isHjArrayView(Type t);

    /** Whether clause c1 implies c2. */
    boolean entailsClause(Constraint c1, Constraint c2);
}
