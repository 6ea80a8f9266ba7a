package hj.runtime.wst.adaptive;

/**
 * A help-first async: the task is pushed on the worker's deque and the parent goes on. Compiled
 * async classes extend it and call the single constructor with the async's finish scope.
 */
public abstract class BfAsyncFrame implements WorkerExecutable {
    /** Returned by a deque to a thief that lost a race. */
    public static final BfAsyncFrame Abort = new BfAsyncFrame(null) {
        // Abort is only a marker with no finish scope. Its execute does nothing.
        @Override
        public void execute(Worker w) {
        }
    };

    private final FinishTreeNode finishScope;

    public BfAsyncFrame(FinishTreeNode finishScope) {
        this.finishScope = finishScope;
    }

    /**
     * Compares by identity with the shared Abort instance.
     */
    public boolean isAbort() {
        return this == Abort;
    }

    @Override
    public FinishTreeNode getFinishScope() {
        return finishScope;
    }

    /** An async that waits for a condition overrides this. */
    public boolean isHjTaskReady() {
        // Ready by default, so a plain async runs without being parked.
        return true;
    }

    @Override
    public abstract void execute(Worker w) throws WorkerException;
}
