package hj.runtime.wst.adaptive;

/**
 * A stealable continuation: the frame chain and finish scope of a task at the point it was
 * pushed. Running it resumes the innermost frame, which resumes its callers as it ends.
 */
public class ContinuationFrame implements WorkerExecutable {
    /** Returned by a deque to a thief that lost a race. */
    public static final ContinuationFrame Abort = new ContinuationFrame(new Closure());

    /**
     * Abort is built from an empty closure, so both fields are null there. It marks a lost steal.
     */
    public final ActivationFrame head;
    private final FinishTreeNode finishScope;

    public ContinuationFrame(Closure closure) {
        // Copies the closure's current head. A later change to closure.head does not reach this
        // frame.
        head = closure.head;
        finishScope = closure.getFinishScope();
    }

    public boolean isAbort() {
        return this == Abort;
    }

    @Override
    public FinishTreeNode getFinishScope() {
        return finishScope;
    }

    @Override
    public void execute(Worker w) throws WorkerException {
        // Resumes the innermost frame, whose callers follow as it ends.
        head.execute(w);
    }

    @Override
    public String toString() {
        return "Continuation[" + head + "]";
    }
}
