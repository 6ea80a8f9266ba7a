/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.LocalInstance;

/** A local variable declaration. */
public interface LocalDecl extends Stmt, VarDecl {
    Expr init();

    LocalDecl init(Expr init);

    LocalDecl localInstance(LocalInstance li);
}
