/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend.goals;

import java.util.Collection;

import polyglot.frontend.ExtensionInfo;
import polyglot.frontend.Job;
import polyglot.frontend.Pass;
import polyglot.frontend.Scheduler;

/** A state a job reaches when a pass has run. */
public interface Goal {
    Job job();

    String name();

    Collection prerequisiteGoals(Scheduler scheduler);

    Pass createPass(ExtensionInfo extInfo);

    void setState(int state);
}
