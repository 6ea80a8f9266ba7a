package soot.HjToJimple.jimple;

/**
 * The HJ runtime the compiler targets: the work-sharing runtime (the default), or the
 * work-stealing runtime with a help-first, work-first or adaptive policy.
 */
public class TargetedHjRuntime {
    public enum Mode {
        WORK_SHARING, WORK_STEALING_HELP_FIRST, WORK_STEALING_WORK_FIRST, WORK_STEALING_ADAPTIVE
    }

    /**
     * One static mode for the whole process; work sharing unless setMode is called.
     */
    private static Mode mode = Mode.WORK_SHARING;

    public static void setMode(Mode target) {
        mode = target;
    }

    public static boolean isRuntimeWorkSharing() {
        return mode == Mode.WORK_SHARING;
    }

    public static boolean isRuntimeWorkStealing() {
        // Every mode but work sharing counts, so exactly one of this and isRuntimeWorkSharing
        // holds; after setMode(null) this is true and all three policy checks are false.
        return mode != Mode.WORK_SHARING;
    }

    public static boolean isRuntimeWorkStealingHelpFirst() {
        return mode == Mode.WORK_STEALING_HELP_FIRST;
    }

    public static boolean isRuntimeWorkStealingWorkFirst() {
        return mode == Mode.WORK_STEALING_WORK_FIRST;
    }

    public static boolean isRuntimeWorkStealingAdaptive() {
        return mode == Mode.WORK_STEALING_ADAPTIVE;
    }
}
