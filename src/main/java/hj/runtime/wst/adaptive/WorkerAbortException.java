/*
 * Thrown when the continuation to pop was stolen, so startWork ends the task.
 */
package hj.runtime.wst.adaptive;

public class WorkerAbortException extends UnCatchableWorkerException {
    private static final long serialVersionUID = 9093433345309258459L;
}
