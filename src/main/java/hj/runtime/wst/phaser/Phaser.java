package hj.runtime.wst.phaser;

import hj.runtime.wst.adaptive.FinishTreeNode;
import hj.runtime.wst.adaptive.Worker;

/**
 * A phaser attached to a finish scope.
 */
public class Phaser {
    
    private FinishTreeNode _finish;

    /**
     * Creates a phaser attached to the given finish scope.
     * 
     * @param finish
     *            finish scope of this phaser
     */
    public Phaser(final FinishTreeNode finish) {
    	_finish = finish;
    }

    public Phaser(final Worker worker) {
        // Binds to the worker's finish scope current at construction time.
        this(worker.getCurrentFinishScope());
    }
    
    // the current thread is expected to be a worker
    public Phaser() {
    	// Throws ClassCastException if the calling thread is not a Worker.
    	this((Worker) Thread.currentThread());
    }
    
    public FinishTreeNode getFinishScope() {
    	return _finish;
    }

    public void nextPhase() {
    }
}
