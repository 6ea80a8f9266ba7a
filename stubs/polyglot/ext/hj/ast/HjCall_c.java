/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Call_c;

/** An HJ method call. */
public abstract class HjCall_c extends Call_c {
}
