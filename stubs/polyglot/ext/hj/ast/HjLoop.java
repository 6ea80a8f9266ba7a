/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Expr;
import polyglot.ast.Loop;
import polyglot.ast.Stmt;

/** A loop over a domain: foreach, ateach or a for over points. */
public interface HjLoop extends Loop {
    Expr domain();

    HjLoop domain(Expr domain);

    HjLoop body(Stmt body);
}
