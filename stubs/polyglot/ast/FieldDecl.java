/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.FieldInstance;

/** A field declaration. */
public interface FieldDecl extends Node {
    Expr init();

    FieldInstance fieldInstance();
}
