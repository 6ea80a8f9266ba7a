package hj.runtime.wst.adaptive;

/**
 * Worker control flow that user code must never catch. WstExceptionInjector puts a trap for this
 * class in front of every user trap that rethrows it.
 */
public abstract class UnCatchableWorkerException extends WorkerException {
    /**
     * Fixed serial version, so serialized forms stay compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;
}
