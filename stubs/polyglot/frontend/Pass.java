/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import polyglot.frontend.goals.Goal;

/** The work that reaches a goal. */
public interface Pass {
    Goal goal();
}
