package hj.runtime.wst.phaser;

import hj.runtime.wst.adaptive.Runtime;
import hj.runtime.wst.adaptive.Worker;

/**
 * Accumulator datatype corresponding to the SUM accumulator operation for integer values.
 */
public class IntSumAccumulator extends Accumulator {
    
    /**
     * array of values, indexed by worker index
     */
    int[] result = new int[Runtime.getNumWorkers()*16];

    /**
     * variable to hold the result of the most recently completed phase
     */
    int lastPhaseResult = 0;
    
    /**
     * Slots are allocated from the worker count read at construction.
     */
    IntSumAccumulator(final Phaser phaser) {
        super(phaser);
    }
    
    /**
     * Send a value to accumulator for reduction in the context of a phaser, to be performed when phase is advanced.
     * 
     * @param worker - worker of the calling task
     * @param val - value to be sent to the accumulator
     */
    public void send(final Worker worker, final int val) {
    	// Only the calling worker's slot changes. The value is not visible through result() until
    	// nextPhase runs.
    	result[worker.index] += val;
    }
    
    /**
     * Retrieve the result of the most recently completed phase for this accumulator.
     */
    public int result() {
        // Returns 0 before the first nextPhase.
        return lastPhaseResult;
    }
    
    @Override
    void nextPhase() {
    	// Each slot is cleared once read, so the result holds only this phase's values. For
    	// example, send 3, then a phase, then send 2, then a phase gives 2.
    	int res = 0;
    	for (int i = 0; i < Runtime.getNumWorkers(); i++) {
    		res = res + result[Runtime.getWorker(i).index];
    		result[Runtime.getWorker(i).index] = 0;
    	}
    	lastPhaseResult = res;
    }
}
