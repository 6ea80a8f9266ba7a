/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend.goals;

import polyglot.frontend.Job;
import polyglot.frontend.Scheduler;

/** The goal of generating a job's output. */
public class CodeGenerated extends AbstractGoal {
    public static Goal create(Scheduler scheduler, Job job) {
        return scheduler.internGoal(new CodeGenerated(job));
    }

    protected CodeGenerated(Job job) {
        super(job, "CodeGenerated");
    }
}
