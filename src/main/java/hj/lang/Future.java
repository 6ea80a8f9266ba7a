package hj.lang;

import hj.runtime.wsh.WshRuntime_c;

/**
 * The value of a future activity.
 */
public class Future
{
	private java.lang.Object value;
	private boolean done;

	/** Waits until the future activity has ended, and returns the value it returned. */
	public java.lang.Object get()
	{
		// Waits until complete has set done under this object's lock.
		WshRuntime_c.await(this, () -> done);
		// Reading under the lock sees the value setValue wrote under it.
		synchronized (this)
		{
			return value;
		}
	}

	/** Called by the future activity when it returns a value. */
	public synchronized void setValue(java.lang.Object value)
	{
		this.value = value;
	}

	/** Called when the future activity has ended. */
	public synchronized void complete()
	{
		done = true;
		notifyAll();
	}
}
