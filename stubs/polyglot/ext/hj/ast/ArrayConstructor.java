/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Expr;

/** The creation of a distributed array over a dist. */
public interface ArrayConstructor extends Expr {
    Expr distribution();

    ArrayConstructor distribution(Expr distribution);
}
