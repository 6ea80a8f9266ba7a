/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types.constr;

/** A conjunction of equalities between terms. */
public interface Constraint {
}
