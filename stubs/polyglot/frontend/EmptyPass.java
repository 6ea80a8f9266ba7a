/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import polyglot.frontend.goals.Goal;

/** A pass that does nothing. */
public class EmptyPass implements Pass {
    private final Goal goal;

    public EmptyPass(Goal goal) {
        this.goal = goal;
    }

    public Goal goal() {
        return goal;
    }
}
