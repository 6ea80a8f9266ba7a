/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.visit;

import polyglot.ast.Node;

/** Visits an AST: enter on the way down, leave on the way up. */
public class NodeVisitor {
    public NodeVisitor enter(Node n) {
        return this;
    }

    public Node leave(Node old, Node n, NodeVisitor v) {
        return n;
    }
}
