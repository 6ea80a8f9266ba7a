package hj.runtime.wst.adaptive;

/**
 * An async that may run only once isHjTaskReady() holds. Until then it is parked on its finish.
 */
public abstract class DelayedAsync extends BfAsyncFrame {
    /**
     * The finish scope is where the async is parked while not ready.
     */
    public DelayedAsync(FinishTreeNode finishScope) {
        super(finishScope);
    }
}
