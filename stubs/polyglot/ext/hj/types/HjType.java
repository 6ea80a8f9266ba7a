/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types;

import polyglot.ext.hj.types.constr.Constraint;
import polyglot.types.Type;

/** A type that may carry a dependent clause. */
public interface HjType extends Type {
    /** The type without its clause. */
    Type rootType();

    Constraint realClause();
}
