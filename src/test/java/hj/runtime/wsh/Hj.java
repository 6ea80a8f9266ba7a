/*
 * Helpers that let hand-written tests make the same calls for async, finish and a root activity
 * that compiled HJ code makes on the work-sharing runtime.
 */
package hj.runtime.wsh;

import hj.lang.Runtime;

/** The calls compiled code makes for async and finish, for tests written by hand. */
final class Hj {
    static void async(Runnable body) {
        // The body runs as a new activity at the current place.
        Runtime.asPlace(Runtime.here()).runAsync(new Activity() {
            @Override
            public void runHjTask() {
                body.run();
            }
        });
    }

    static void finish(Runnable body) {
        Activity a = (Activity) Runtime.getCurrentActivity();
        a.startFinish();
        try {
            body.run();
        } catch (Throwable t) {
            // A throwable from the body itself is pushed like one from an async, so stopFinish
            // deals with both in the same way.
            a.pushException(t);
        } finally {
            a.stopFinish();
        }
    }

    static void root(int workers, Runnable body) {
        // The worker count goes to the runtime, and the body runs as its first activity.
        Runtime.run(workers, new Activity() {
            @Override
            public void runHjTask() {
                body.run();
            }
        });
    }
}
