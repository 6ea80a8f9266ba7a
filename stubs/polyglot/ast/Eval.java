/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** An expression statement. */
public interface Eval extends Stmt {
    Expr expr();

    Eval expr(Expr expr);
}
