/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** An if statement. */
public interface If extends Stmt {
    Stmt consequent();

    If consequent(Stmt consequent);

    Stmt alternative();

    If alternative(Stmt alternative);
}
