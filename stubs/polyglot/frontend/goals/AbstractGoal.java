/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.frontend.goals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import polyglot.frontend.ExtensionInfo;
import polyglot.frontend.Job;
import polyglot.frontend.Pass;
import polyglot.frontend.Scheduler;

/** A goal of one job, equal to any goal of the same class, job and name. */
public abstract class AbstractGoal implements Goal {
    protected final Job job;
    protected final String name;
    protected int state;

    protected AbstractGoal(Job job, String name) {
        this.job = job;
        this.name = name;
    }

    public Job job() {
        return job;
    }

    public String name() {
        return name;
    }

    public Collection prerequisiteGoals(Scheduler scheduler) {
        return new ArrayList();
    }

    public Pass createPass(ExtensionInfo extInfo) {
        throw new UnsupportedOperationException(name + ": the stand-in front end has no passes");
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractGoal) o).name.equals(name)
                && Objects.equals(((AbstractGoal) o).job, job);
    }

    public int hashCode() {
        return name.hashCode() + Objects.hashCode(job);
    }
}
