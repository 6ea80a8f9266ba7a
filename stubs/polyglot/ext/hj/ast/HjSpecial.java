/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Special;

/** The special variables of HJ. */
public interface HjSpecial extends Special {
    /** The value a dependent clause constrains. */
    Special.Kind SELF = new Special.Kind("self");
}
