/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

/** An array creation. */
public interface NewArray extends Expr {
    ArrayInit init();
}
