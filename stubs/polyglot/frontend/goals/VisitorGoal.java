/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend.goals;

import polyglot.frontend.Job;
import polyglot.visit.NodeVisitor;

/** The goal of running a visitor over a job's AST. */
public class VisitorGoal extends AbstractGoal {
    protected final NodeVisitor visitor;

    public VisitorGoal(Job job, NodeVisitor visitor) {
        super(job, visitor.getClass().getName());
        this.visitor = visitor;
    }
}
