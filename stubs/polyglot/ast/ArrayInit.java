/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import java.util.List;

/** An array initialiser. */
public interface ArrayInit extends Expr {
    List elements();
}
