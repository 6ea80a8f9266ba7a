/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.types.constr;

/** A special variable term, such as self. */
public interface C_Special extends C_Var {
}
