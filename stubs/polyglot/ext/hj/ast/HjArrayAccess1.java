/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Expr;

/** An array access with one index expression, which may be a point. */
public interface HjArrayAccess1 extends Expr {
    Expr array();

    Expr index();
}
