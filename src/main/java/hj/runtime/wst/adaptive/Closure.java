package hj.runtime.wst.adaptive;

/**
 * The task context of a worker: the finish scope the task runs in and its frame chain.
 */
public class Closure {
    /** Innermost frame of the running task. */
    public ActivationFrame head;

    /** Number of frames the running task has begun and not ended. */
    public int stackDepth;

    /**
     * Null for the no-argument constructor until setFinishScope is called.
     */
    private FinishTreeNode finishScope;

    /**
     * An empty context. startWorkers sets head and finish scope before worker 0 starts.
     */
    public Closure() {
    }

    /** The starting context of a worker: the main frame in the root finish. */
    public Closure(ActivationFrame head, FinishTreeNode finishScope) {
        this.head = head;
        this.finishScope = finishScope;
    }

    public FinishTreeNode getFinishScope() {
        return finishScope;
    }

    public void setFinishScope(FinishTreeNode finishScope) {
        this.finishScope = finishScope;
    }

    /**
     * Loads the context of the task about to run: a continuation brings its saved frame chain, an
     * async frame starts with none.
     */
    public void initializeFromExecutable(WorkerExecutable executable) {
        finishScope = executable.getFinishScope();
        // An async frame starts a fresh chain. Keeping the old head would resume another task's
        // frames.
        head = executable instanceof ContinuationFrame ? ((ContinuationFrame) executable).head : null;
    }
}
