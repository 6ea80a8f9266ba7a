/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.ast;

import java.util.List;

/** A call of a method or constructor. */
public interface ProcedureCall extends Expr {
    List arguments();

    ProcedureCall arguments(List arguments);
}
