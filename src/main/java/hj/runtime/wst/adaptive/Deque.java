package hj.runtime.wst.adaptive;

/**
 * A work deque. Its owner pushes and pops at the bottom while thieves steal from the top.
 */
public interface Deque<T> {
    /**
     * Only the owner pushes. Thieves use steal alone.
     */
    void pushBottom(T item);

    /** The newest item, or null when the deque is empty. */
    T popBottom();

    /** The oldest item, null when the deque is empty, or the abort value when another took it first. */
    T steal();

    int size();
}
