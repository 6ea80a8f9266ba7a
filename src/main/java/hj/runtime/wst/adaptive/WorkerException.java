/*
 * Unchecked base type that execute and endMethodSlow declare they may throw.
 */
package hj.runtime.wst.adaptive;

public abstract class WorkerException extends RuntimeException {
    private static final long serialVersionUID = -1093015737833991524L;
}
