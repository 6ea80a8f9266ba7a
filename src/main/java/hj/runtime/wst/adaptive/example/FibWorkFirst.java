/*
 * Computes Fibonacci numbers on the adaptive work-stealing runtime. Each method is split into a
 * fast path, run as plain recursion, and a slow path that resumes from an activation frame.
 * mainSlow parses n and calls DoFast, which opens a DoActivationFrame and runs Fib_WorkFirst;
 * results travel through shared BoxInteger objects. Before each pushContinuation the fast path
 * stores pc and its boxes in the frame, so that execute can hand a resumed frame to the matching
 * slow method, which switches on pc.
 */
package hj.runtime.wst.adaptive.example;

import hj.runtime.wst.adaptive.ActivationFrame;
import hj.runtime.wst.adaptive.Runtime;
import hj.runtime.wst.adaptive.Worker;
import hj.runtime.wst.adaptive.WorkerAbortException;
import hj.runtime.wst.adaptive.WorkerException;

/**
 * A recursive fibonacci example for the finish-creation style protocol for
 * work-stealing and leap-frogging
 */
public final class FibWorkFirst {

    /**
     * Holds Fib(0) through Fib(45); an n above 45 makes the checks in mainSlow and
     * Fib_WorkFirstSlow throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] fibsol = { 0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55,
            89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711,
            28657, 46368, 75025, 121393, 196418, 317811, 514229, 832040,
            1346269, 2178309, 3524578, 5702887, 9227465, 14930352, 24157817,
            39088169, 63245986, 102334155, 165580141, 267914296, 433494437,
            701408733, 1134903170, };

    /**
     * Usage: FibWorkFirst n [workers]. Starts the runtime on main's frame, as the compiled main of
     * a work-stealing program does; two workers unless given.
     */
    public static void main(String[] args) {
        // Without a second argument two workers are used.
        int workers = args.length > 1 ? Integer.parseInt(args[1]) : 2;
        new Runtime(workers, false, false).startWorkers(new MainActivationFrame(args));
    }

    public static final class BoxInteger {
        public int v;
    }

    private static void Fib_WorkFirst(Worker worker, BoxInteger res, int n)
            throws WorkerAbortException {
        // Leaves take no frame or finish: n = 1 stores 1, and n = 0 stores 0.
        if (n < 2) {
            res.v = n;
            return;
        }

        // work first from here

        FibActivationFrame fibAf = new FibActivationFrame(res, n);
        worker.beginMethod(fibAf);

        worker.startFinish(); // begin_finish

        BoxInteger x = new BoxInteger();

        // creating continuation
        fibAf.x = x;
        // pc 1 marks the point after the first call, so a frame resumed here enters
        // Fib_WorkFirstSlow at case 1 with x stored and still has to compute y.
        fibAf.pc = 1;
        worker.pushContinuation(); // = store pc into the activation frame

        Fib_WorkFirst(worker, x, n - 1); // async1

        worker.popAndAbortOnSteal(); // if a continue is stolen, abort the rest
                                     // and return

        BoxInteger y = new BoxInteger();

        // creating continuation
        fibAf.x = x;
        // Both boxes are stored with pc 2 because the slow path at case 2 only ends the finish and
        // sums.
        fibAf.y = y;
        fibAf.pc = 2;
        worker.pushContinuation(); // << if stolen

        Fib_WorkFirst(worker, y, n - 2); // async2

        // possibly stolen
        worker.popAndAbortOnSteal(); // >>

        fibAf.x = x;
        fibAf.y = y;
        fibAf.pc = 3;
        worker.stopFinishFast(); // end_finish

        // For n = 3, x holds Fib(2) = 1 and y holds Fib(1) = 1, so res gets 2.
        res.v = x.v + y.v;

        worker.endMethodFast();
    }

    private static void Fib_WorkFirstSlow(Worker worker, FibActivationFrame fibAf)
            throws WorkerException {

        BoxInteger res = fibAf.res;
        int n = fibAf.n;
        BoxInteger x = fibAf.x;
        BoxInteger y = fibAf.y;

        // Cases have no break, so entering at 1 runs the second call, the end of the finish and
        // the sum, while entering at 2 or 3 skips work already done; any other pc does nothing.
        switch (fibAf.pc) {
        case 1:
            y = new BoxInteger();

            // creating the 3rd continuation
            fibAf.x = x;
            fibAf.y = y;
            fibAf.pc = 2;
            worker.pushContinuation();

            Fib_WorkFirst(worker, y, n - 2); // async2

            // doesn't matter if stolen or not
            worker.popAndAbortOnSteal();
        case 2:

            // creating 4th continuation
            fibAf.x = x;
            fibAf.y = y;
            fibAf.pc = 3;
            worker.stopFinishSlow(); // end finish

        case 3:
            res.v = x.v + y.v;

            assert (res.v == fibsol[n]);

            worker.endMethodSlow();

        } // jump if pc is other values
    }

    public static final class FibActivationFrame extends ActivationFrame {

        // shared mutable frame

        public BoxInteger res;
        public int n;
        public BoxInteger x;
        public BoxInteger y;

        FibActivationFrame(BoxInteger res, int n) {
            this.res = res;
            this.n = n;
        }

        @Override
        public void execute(Worker worker) throws WorkerException {
            Fib_WorkFirstSlow(worker, this);
        }

        /**
         * Empty because results are written into res, not returned.
         */
        public void setReturnResult(Object v) {
        }

        @Override
        public String toString() {
            return "FibAF[n=" + n + " pc=" + pc + "]";
        }
    }

    /**
     * Case 0 parses n, records pc 1 and n, computes through DoFast and falls into case 1 to print;
     * entered at pc 1, it takes n and ans from the frame.
     */
    private static void mainSlow(Worker worker, MainActivationFrame mainAf)
            throws WorkerException {
        int n = mainAf.n;
        int ans = mainAf.ans;
        String[] args = mainAf.args;

        // assume that all mutable local variables
        // become fields during the method split.

        switch (mainAf.pc) {
        case 0:

            n = Integer.parseInt(args[0]);

            mainAf.pc = 1;
            mainAf.n = n;
            ans = DoFast(worker, n);
        case 1:

            System.out.println("Fib(" + n + ") = " + ans + " "
                    + (ans == fibsol[n] ? "OK" : "FAILURE"));

            worker.endMethodSlow();

        }
    }

    /**
     * pc 1 and ret are stored before the work so that DoSlow can pass ret.v to endMethodSlow if
     * the frame is resumed; otherwise the value is returned directly.
     */
    private static int DoFast(Worker worker, int n) throws WorkerException {
        DoActivationFrame doCf = new DoActivationFrame(n);

        worker.beginMethod(doCf);

        BoxInteger ret = new BoxInteger();

        doCf.ret = ret;
        doCf.pc = 1;

        Fib_WorkFirst(worker, ret, n);

        worker.endMethodFast();

        return ret.v;
    }

    private static void DoSlow(Worker worker, DoActivationFrame doCf)
            throws WorkerException {

        BoxInteger ret = doCf.ret;

        switch (doCf.pc) {
        case 1:
            worker.endMethodSlow(ret.v);
        }

    }

    public static final class DoActivationFrame extends ActivationFrame {
        int n;
        Object retObject;
        BoxInteger ret;

        public DoActivationFrame(int n) {
            this.n = n;
        }

        @Override
        public void execute(Worker worker) throws WorkerException {
            DoSlow(worker, this);
        }

        @Override
        public void setReturnResult(Object v) {
            assert (v == null);
        }

        @Override
        public String toString() {
            return "DoAF[n=" + n + " pc=" + pc + "]";
        }
    }

    public static final class MainActivationFrame extends ActivationFrame {

        String[] args;
        int ans;
        int n;

        public MainActivationFrame(String[] args) {
            this.args = args;
        }

        @Override
        public void execute(Worker worker) throws WorkerException {
            mainSlow(worker, this);
        }

        @Override
        public void setReturnResult(Object v) {
            switch (pc) {
            case 1:
                // Only pc 1 expects a value, an Integer unboxed into ans; any other pc fails the
                // assertion when assertions are enabled.
                ans = ((Integer) v).intValue();
                break;
            default:
                assert (false);
            }
        }

        @Override
        public String toString() {
            return "MainAf[n=" + n + " pc=" + pc + "]";
        }
    }

}
