package hj.runtime.wst.adaptive;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A growable circular work deque: the owner works at the bottom without locks, thieves take the
 * top with a compare-and-set. A slot is cleared once its item is taken, so finished frames can be
 * collected.
 */
public class DequeNoLeak<T> implements Deque<T> {
    private final T abort;
    private final AtomicInteger top = new AtomicInteger();
    private volatile int bottom;
    /**
     * The capacity starts at 64 and only doubles, so index & (length - 1) is index mod length. For
     * example, index 70 in 64 slots lands in slot 6.
     */
    private volatile AtomicReferenceArray<T> items = new AtomicReferenceArray<>(64);

    public DequeNoLeak(T abort) {
        this.abort = abort;
    }

    @Override
    public void pushBottom(T item) {
        int b = bottom;
        int t = top.get();
        AtomicReferenceArray<T> a = items;
        // Grows one slot early, so a new item never overwrites a live one. For example, 63 items
        // in 64 slots grow to 128.
        if (b - t >= a.length() - 1) {
            AtomicReferenceArray<T> grown = new AtomicReferenceArray<>(a.length() * 2);
            // Live items keep their logical indices, so top and bottom stay valid in the new
            // array.
            for (int i = t; i < b; i++)
                grown.set(i & (grown.length() - 1), a.get(i & (a.length() - 1)));
            items = a = grown;
        }
        a.set(b & (a.length() - 1), item);
        bottom = b + 1;
    }

    @Override
    public T popBottom() {
        int b = bottom - 1;
        AtomicReferenceArray<T> a = items;
        // Bottom is lowered before top is read, so a thief racing for the same item sees the
        // claim.
        bottom = b;
        int t = top.get();
        // Empty: bottom is put back at top.
        if (b < t) {
            bottom = t;
            return null;
        }
        int slot = b & (a.length() - 1);
        T item = a.get(slot);
        if (b > t) {
            a.set(slot, null);
            return item;
        }
        // The last item: a thief may be taking it at the same time.
        if (top.compareAndSet(t, t + 1))
            a.set(slot, null);
        else
            item = null;
        // Whoever won the last item, the deque is now empty at t + 1.
        bottom = t + 1;
        return item;
    }

    @Override
    public T steal() {
        int t = top.get();
        int b = bottom;
        if (b <= t)
            return null;
        AtomicReferenceArray<T> a = items;
        T item = a.get(t & (a.length() - 1));
        // Losing the race returns abort rather than null, so the thief can tell a race from an
        // empty deque.
        if (!top.compareAndSet(t, t + 1))
            return abort;
        // Items is read again because the owner may have grown the array. The slot is cleared only
        // if it still holds this item.
        a = items;
        a.compareAndSet(t & (a.length() - 1), item, null);
        return item;
    }

    @Override
    public int size() {
        // Bottom can sit below top for a moment inside popBottom, hence the floor of 0.
        return Math.max(0, bottom - top.get());
    }
}
