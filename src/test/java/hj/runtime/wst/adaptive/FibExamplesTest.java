/*
 * Runs two Fibonacci example programs on four workers and compares their printed line. System.out
 * is captured while each one runs.
 */
package hj.runtime.wst.adaptive;

import static org.junit.Assert.assertEquals;

import hj.runtime.wst.adaptive.example.FibWorkFirst;
import hj.runtime.wst.adaptive.example.FibWorkFirstUnOpt;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class FibExamplesTest {
    private static String run(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure each println reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            // Restored in finally, so a failing example does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
        return buf.toString().trim();
    }

    @Test(timeout = 60000)
    public void bothExamplesComputeFibOnFourWorkers() {
        assertEquals("Fib(25) = 75025 OK", run(() -> FibWorkFirst.main(new String[] {"25", "4"})));
        assertEquals("Fib(25) = 75025 OK", run(() -> FibWorkFirstUnOpt.main(new String[] {"25", "4"})));
    }
}
