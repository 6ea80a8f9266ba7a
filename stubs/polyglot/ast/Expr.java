/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import polyglot.types.Type;

/** An expression. */
public interface Expr extends Receiver {
    Expr type(Type type);
}
