package hj.lang;

import java.util.concurrent.ForkJoinPool;

import hj.runtime.wsh.Activity;
import hj.runtime.wsh.ActivityRunner;

/**
 * A place: a set of workers that run activities. Activities spawned at a place run asynchronously
 * on its workers.
 */
public class place
{
	public final int id;
	private final ForkJoinPool workers;

	public place(final int id, final int numWorkers)
	{
		this.id = id;
		// Workers are ActivityRunners so an activity can find its runner; asyncMode true runs
		// local tasks first-in first-out.
		this.workers = new ForkJoinPool(numWorkers, ActivityRunner::new, null, true);
	}

	/** Runs the activity on this place's workers, counted in the spawning activity's finish. */
	public void runAsync(final Activity a)
	{
		// With a null future, no return value is kept.
		a.spawn(workers, null);
	}

	/** Like runAsync; the returned future gives the value the activity returns. */
	public Future runAsyncWithReturn(final Activity a)
	{
		final Future f = new Future();
		a.spawn(workers, f);
		return f;
	}

	/** Runs a as the root activity, inside a finish, and returns when every activity has ended. */
	public void runRoot(final Activity a)
	{
		a.runAsRoot(workers);
		// Only reached after runAsRoot has waited for every activity; the pool takes no new work
		// after this.
		workers.shutdown();
	}

	@Override
	public String toString()
	{
		return "place(" + id + ")";
	}
}
