/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.LocalInstance;

/** A use of a local variable. */
public interface Local extends Expr {
    LocalInstance localInstance();

    Local localInstance(LocalInstance li);
}
