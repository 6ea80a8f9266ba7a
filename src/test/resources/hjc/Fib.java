/*
 * Computes Fibonacci numbers by splitting fib(n) into fib(n-1) and fib(n-2), each run as a FibTask
 * activity spawned at the current place inside a finish, with results written into Box cells. It
 * reads the current activity, so it must run inside the HJ runtime.
 */
import hj.lang.Runtime;
import hj.runtime.wsh.Activity;

/** Fibonacci in the work-sharing shape: asyncs spawned with runAsync inside a finish. */
public class Fib {
    static class Box {
        int v;
    }

    static class FibTask extends Activity {
        final int n;
        final Box res;

        FibTask(int n, Box res) {
            this.n = n;
            this.res = res;
        }

        public void runHjTask() {
            fib(n, res);
        }
    }

    static Box box() {
        return new Box();
    }

    static void fib(int n, Box res) {
        // The loop steps (a, b) to (b, a+b) n times, so n = 3 goes (0,1), (1,1), (1,2), (2,3) and
        // leaves a = 2.
        if (n < 8) {
            int a = 0, b = 1;
            for (int i = 0; i < n; i++) {
                int t = a + b;
                a = b;
                b = t;
            }
            res.v = a;
            return;
        }
        Box x = new Box();
        Box y = new Box();
        ((Activity) Runtime.getCurrentActivity()).startFinish();
        Runtime.asPlace(Runtime.here()).runAsync(new FibTask(n - 1, x));
        Runtime.asPlace(Runtime.here()).runAsync(new FibTask(n - 2, y));
        ((Activity) Runtime.getCurrentActivity()).stopFinish();
        // Both tasks were spawned inside the finish that stopFinish closed, and x and y are read
        // only after it.
        res.v = x.v + y.v;
    }

    static int fibOf(int n) {
        Box r = box();
        fib(n, r);
        return r.v;
    }

    /** fib(n), or -1 when it overflows an int. */
    static long fibOfLong(int n) {
        try {
            int f = fibOf(n);
            // A result that wrapped to negative becomes the ArithmeticException caught below, so
            // the method returns -1.
            if (f >= 0)
                return f;
            throw new ArithmeticException("fib(" + n + ") overflows");
        } catch (ArithmeticException e) {
            return -1;
        }
    }

    /** A second program beside Fib: the Fibonacci number after n. */
    static class Next {
        public static void main(String[] args) {
            // One is added first, so the argument 20 prints Fib(21) = 10946.
            int n = Integer.parseInt(args[0]) + 1;
            long f = fibOfLong(n);
            System.out.println("Fib(" + n + ") = " + f);
        }
    }

    public static void main(String[] args) {
        int n = Integer.parseInt(args[0]);
        long f = fibOfLong(n);
        System.out.println("Fib(" + n + ") = " + f);
    }
}
