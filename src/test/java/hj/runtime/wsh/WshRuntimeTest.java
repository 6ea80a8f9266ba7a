/*
 * Runs programs on the work-sharing runtime and checks their results. The first test starts a
 * whole program through Runtime.main: finish, async, isolation and a future. The second checks
 * that async exceptions come back out of finish, or out of the root when no finish encloses them.
 * The last checks that read and write checks let pass accesses ordered by finish or isolation, and
 * report a write that runs in parallel with a read of the same array element.
 */
package hj.runtime.wsh;

import static hj.runtime.wsh.Hj.async;
import static hj.runtime.wsh.Hj.finish;
import static hj.runtime.wsh.Hj.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hj.lang.Future;
import hj.lang.Runtime;
import org.junit.Test;

public class WshRuntimeTest {
    /** A program as the compiler leaves it: main wrapped in the activity Prog$Main. */
    public static class Prog {
        /**
         * Static fields carry the results out of the activity so the test can read them after
         * Runtime.main returns.
         */
        static int sum;
        static Object answer;
        static final hj.lang.Object counter = new hj.lang.Object();

        public static class Main extends Activity {
            private final String[] form;

            public Main(String[] form) {
                this.form = form;
            }

            @Override
            public void runHjTask() {
                int n = Integer.parseInt(form[0]);
                sum = 0;
                finish(() -> {
                    for (int i = 1; i <= n; i++) {
                        // The lambda needs an effectively final copy of the loop variable.
                        int v = i;
                        async(() -> {
                            // Isolation on counter serialises the read-modify-write of sum.
                            // Parallel asyncs could otherwise lose updates.
                            int lock = Runtime.startIsolation(counter);
                            try {
                                sum += v;
                            } finally {
                                Runtime.stopIsolation(lock);
                            }
                        });
                    }
                });
                Future f = Runtime.here().runAsyncWithReturn(new Activity() {
                    @Override
                    public void runHjTask() {
                        setAsyncReturn(6 * 7);
                    }
                });
                // get blocks until the activity has set its return value, 6*7 = 42.
                answer = f.get();
            }
        }
    }

    @Test(timeout = 60000)
    public void programOfFinishAsyncFutureAndIsolationRunsOnFourWorkers() throws Exception {
        // The arguments after the class name reach Prog$Main, so form[0] is "1000" and the sum is
        // 1 + ... + 1000 = 500500.
        Runtime.main(new String[] {"--nproc", "4", Prog.class.getName(), "1000"});
        assertEquals(500500, Prog.sum);
        assertEquals(42, Prog.answer);
    }

    @Test(timeout = 60000)
    public void exceptionsOfActivitiesReachTheirFinish() {
        String[] caught = new String[1];
        root(3, () -> {
            try {
                finish(() -> {
                    async(() -> {
                        // This exception surfaces from finish in the root activity, so the catch
                        // around finish sees it.
                        throw new IllegalArgumentException("boom");
                    });
                    async(() -> { });
                });
            } catch (IllegalArgumentException e) {
                caught[0] = e.getMessage();
            }
        });
        assertEquals("boom", caught[0]);
        try {
            // With no finish around the async, the exception comes out of root itself.
            root(2, () -> async(() -> {
                throw new IllegalStateException("uncaught");
            }));
            fail("an exception no finish caught was lost");
        } catch (IllegalStateException e) {
            assertEquals("uncaught", e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void accessesOrderedByAsyncAndFinishPassTheChecksParallelConflictsDoNot() {
        int[] cell = new int[2];
        Object shared = new Object();
        root(4, () -> {
            Runtime.checkWrite(shared);
            // The child's read runs after the write before it and is joined by finish before the
            // next write, so neither pair is flagged.
            finish(() -> async(() -> Runtime.checkRead(shared)));
            Runtime.checkWrite(shared);
            finish(() -> {
                // Writes to different elements of cell do not conflict, and two parallel reads of
                // shared do not either.
                async(() -> Runtime.checkWrite(cell, 0));
                async(() -> Runtime.checkWrite(cell, 1));
                async(() -> Runtime.checkRead(shared));
                async(() -> Runtime.checkRead(shared));
            });
            finish(() -> {
                for (int i = 0; i < 2; i++)
                    async(() -> {
                        // Both asyncs write cell[0], but isolation orders the two writes, so they
                        // pass.
                        Runtime.startIsolation();
                        try {
                            Runtime.checkWrite(cell, 0);
                        } finally {
                            Runtime.stopIsolation();
                        }
                    });
            });
        });
        try {
            // A read and a write of cell[1] in sibling asyncs can run in parallel, and this is
            // reported as an IllegalStateException.
            root(4, () -> finish(() -> {
                async(() -> Runtime.checkRead(cell, 1));
                async(() -> Runtime.checkWrite(cell, 1));
            }));
            fail("a write in parallel with a read passed");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("data race"));
        }
    }
}
