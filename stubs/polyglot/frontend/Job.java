/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import polyglot.ast.Node;

/** The compilation of one source. */
public class Job {
    private final Source source;
    private Node ast;

    public Job(Source source, Node ast) {
        this.source = source;
        this.ast = ast;
    }

    public Source source() {
        return source;
    }

    public Node ast() {
        return ast;
    }
}
