/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Formal;
import polyglot.types.LocalInstance;

/** A formal that may be exploded into index locals, as in point p[i,j]. */
public interface HjFormal extends Formal {
    LocalInstance[] localInstances();
}
