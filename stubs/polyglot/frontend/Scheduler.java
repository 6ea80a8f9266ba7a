/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import polyglot.frontend.goals.AbstractGoal;
import polyglot.frontend.goals.CodeGenerated;
import polyglot.frontend.goals.Goal;

/**
 * Orders the goals of the jobs. The stand-in holds the goals and jobs but runs no passes.
 */
public abstract class Scheduler {
    public static final Object COMPLETED_JOB = "COMPLETED JOB";

    protected final ExtensionInfo extInfo;

    /** Source to its job, or to COMPLETED_JOB. */
    protected Map jobs = new HashMap();

    private final Map<Goal, Goal> goals = new HashMap<Goal, Goal>();
    private final Collection<Job> commandLineJobs = new ArrayList<Job>();

    public Scheduler(ExtensionInfo extInfo) {
        this.extInfo = extInfo;
    }

    /** The goal equal to g that was interned first. */
    public Goal internGoal(Goal g) {
        Goal old = goals.get(g);
        if (old != null)
            return old;
        goals.put(g, g);
        return g;
    }

    /**
     * Always throws here, whereas Polyglot's scheduler runs the passes that reach the goal and
     * returns whether it was reached.
     */
    public boolean attemptGoal(Goal goal) {
        throw new UnsupportedOperationException(goal.name() + ": the stand-in scheduler runs no passes");
    }

    public Collection<Job> commandLineJobs() {
        return commandLineJobs;
    }

    protected void completeJob(Job job) {
        jobs.put(job.source(), COMPLETED_JOB);
    }

    /** A goal that is reached once the named pass has run on the job. */
    protected Goal milestone(Job job, String name) {
        return internGoal(new AbstractGoal(job, name) {
        });
    }

    public Goal TypeChecked(Job job) {
        return milestone(job, "TypeChecked");
    }

    public Goal ConstantsChecked(Job job) {
        return milestone(job, "ConstantsChecked");
    }

    public Goal CodeGenerated(Job job) {
        return CodeGenerated.create(this, job);
    }
}
