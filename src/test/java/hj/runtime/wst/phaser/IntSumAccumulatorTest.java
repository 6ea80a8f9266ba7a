/*
 * Checks that a sum accumulator on a phaser adds up, in each phase, only the values sent during
 * that phase. It runs as the main frame of a two-worker adaptive runtime.
 */
package hj.runtime.wst.phaser;

import static org.junit.Assert.assertArrayEquals;

import hj.runtime.wst.adaptive.ActivationFrame;
import hj.runtime.wst.adaptive.Runtime;
import hj.runtime.wst.adaptive.Worker;
import org.junit.Test;

public class IntSumAccumulatorTest {
    @Test(timeout = 60000)
    public void eachPhaseSumsOnlyTheValuesSentInIt() {
        final int[] results = new int[2];
        new Runtime(2, false, false).startWorkers(new ActivationFrame() {
            @Override
            public void execute(Worker w) {
                IntSumAccumulator sum = new IntSumAccumulator(new Phaser(w));
                sum.send(w, 3);
                // A value sent from worker 1's side counts in the same phase, so phase one sums 3
                // + 4 = 7.
                sum.send(Runtime.getWorker(1), 4);
                sum.nextPhase();
                results[0] = sum.result();
                sum.send(w, 2);
                // The second phase sums only the 2 sent after the first nextPhase. The earlier 7
                // does not carry over.
                sum.nextPhase();
                results[1] = sum.result();
            }
        });
        assertArrayEquals(new int[] {7, 2}, results);
    }
}
