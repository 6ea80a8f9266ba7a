package hj.runtime.wst.adaptive;

/*
 * The following class of exceptions must not be caught by user program
 */
public final class WorkerBlockedException extends UnCatchableWorkerException {
    /**
     * Next executable for the worker, or null when it should look for other work.
     */
    public final WorkerExecutable work;
    private static final long serialVersionUID = 1L;

    public WorkerBlockedException(WorkerExecutable work) {
        this.work = work;
    }

    public WorkerBlockedException() {
        this.work = null;
    }
}
