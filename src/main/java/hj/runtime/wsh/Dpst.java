package hj.runtime.wsh;

/**
 * A node of the dynamic program structure tree: a finish, an async, or a step (a stretch of an
 * activity with no async or finish in it). Children are ordered left to right as they are made.
 * Two steps may run in parallel exactly when, below their lowest common ancestor, the left one of
 * the two subtrees is an async.
 */
final class Dpst {
    static final int FINISH = 0, ASYNC = 1, STEP = 2;

    final Dpst parent;
    final int kind, depth, seq;
    private int children;

    Dpst(Dpst parent, int kind) {
        this.parent = parent;
        this.kind = kind;
        this.depth = parent == null ? 0 : parent.depth + 1;
        // seq is the node's position among its siblings in order of creation, left to right.
        this.seq = parent == null ? 0 : parent.children++;
    }

    static boolean mayHappenInParallel(Dpst a, Dpst b) {
        // Brings the deeper node up to the depth of the other.
        while (a.depth > b.depth)
            a = a.parent;
        while (b.depth > a.depth)
            b = b.parent;
        // Here one node is an ancestor of the other, or both are the same node, so they are
        // ordered.
        if (a == b)
            return false;
        while (a.parent != b.parent) {
            a = a.parent;
            b = b.parent;
        }
        // The left sibling decides: an async on the left runs alongside the right subtree, while a
        // finish or step on the left ends first.
        return (a.seq < b.seq ? a : b).kind == ASYNC;
    }
}
