/* Stand-in for the HJ language front end (polyglot.ext.hj), which no registry serves (see README): only the types and members this project calls; it parses nothing. */
package polyglot.ext.hj.ast;

import polyglot.ast.Expr;
import polyglot.ast.NodeFactory;
import polyglot.util.Position;

/** Makes HJ AST nodes. */
public interface HjNodeFactory extends NodeFactory {
    HjArrayAccess1 HjArrayAccess1(Position pos, Expr array, Expr index);
}
