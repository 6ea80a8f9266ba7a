package hj.runtime.wst.adaptive;

/**
 * A method's activation record on the worker's frame chain. The slow clone of the method resumes
 * it at pc. Compiled frame classes look up the single no-argument constructor and the field pc.
 */
public abstract class ActivationFrame {
    /** Resume point of the slow clone. */
    public int pc;

    /** The caller's frame, or null at the bottom of the chain. */
    public ActivationFrame next;

    /** Resumes this frame at pc. */
    public abstract void execute(Worker w) throws WorkerException;

    /** Stores the result of a callee before this frame is resumed. */
    public void setReturnResult(Object v) {
    }
}
