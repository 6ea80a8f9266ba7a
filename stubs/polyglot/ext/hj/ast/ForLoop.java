/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Formal;

/** A sequential for loop over the points of a domain. */
public interface ForLoop extends HjLoop {
    Formal formal();
}
