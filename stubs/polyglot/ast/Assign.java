/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** An assignment. */
public interface Assign extends Expr {
    Expr left();

    Expr right();

    Assign right(Expr right);
}
