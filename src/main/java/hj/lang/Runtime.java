package hj.lang;

import java.util.Arrays;

import hj.runtime.wsh.Activity;
import hj.runtime.wsh.ActivityRunner;
import hj.runtime.wsh.WshRuntime_c;

/**
 * The work-sharing runtime as compiled programs call it, and the start of those programs.
 */
public class Runtime
{
	/**
	 * Set by run and null until then, so here() and place0() return null before a program starts.
	 */
	private static place place0;

	/**
	 * Usage: hj.lang.Runtime [--nproc N] C args... Runs the activity C$Main that the compiler made
	 * from C's main, with the arguments, as the root activity on N workers (as many as processors
	 * unless given), and returns when all activities have ended. An exception no finish caught
	 * ends the program with it.
	 */
	public static void main(final String[] args) throws Exception
	{
		int workers = java.lang.Runtime.getRuntime().availableProcessors();
		int first = 0;
		// --nproc is recognised only as the first argument; anywhere else it goes to the program.
		if (args.length > 1 && args[0].equals("--nproc"))
		{
			// An N that is not a number makes parseInt throw NumberFormatException.
			workers = Integer.parseInt(args[1]);
			first = 2;
		}
		if (args.length <= first)
		{
			System.err.println("Usage: java hj.lang.Runtime [--nproc N] MainClass [args...]");
			System.exit(2);
		}
		// C$Main must be an Activity with a public constructor that takes String[].
		final Class<?> mainActivity = Class.forName(args[first] + "$Main");
		final String[] programArgs = Arrays.copyOfRange(args, first + 1, args.length);
		// The cast to Object passes the array as the single constructor argument instead of
		// spreading it as varargs.
		run(workers, (Activity) mainActivity.getConstructor(String[].class).newInstance((java.lang.Object) programArgs));
	}

	/** Runs root on a place of the given number of workers and waits for all activities. */
	public static void run(final int workers, final Activity root)
	{
		// Each run makes a new place, which here() then returns.
		place0 = new place(0, workers);
		place0.runRoot(root);
	}

	public static place place0()
	{
		return place0;
	}

	/** The place of the current activity. */
	public static place here()
	{
		// There is a single place, so every activity is at place0.
		return place0;
	}

	public static place asPlace(final place p)
	{
		return p;
	}

	/** The current activity, or null outside the runtime's workers. */
	public static activity getCurrentActivity()
	{
		return WshRuntime_c.getCurrentWshActivity();
	}

	/** The worker running the current activity, or null outside the runtime's workers. */
	public static ActivityRunner currentWorker()
	{
		final Thread t = Thread.currentThread();
		// A place's workers are ActivityRunners, so any other thread gives null.
		return t instanceof ActivityRunner ? (ActivityRunner) t : null;
	}

	/** Global isolation: excludes every other isolated region. */
	public static void startIsolation()
	{
		WshRuntime_c.startIsolation();
	}

	public static void stopIsolation()
	{
		WshRuntime_c.stopIsolation();
	}

	/** Isolation on one object; returns the lock to release. */
	public static int startIsolation(final Object o)
	{
		// One object gives one lock.
		return WshRuntime_c.startIsolation(new java.lang.Object[] { o })[0];
	}

	public static int[] startIsolation(final Object o1, final Object o2)
	{
		return WshRuntime_c.startIsolation(new java.lang.Object[] { o1, o2 });
	}

	public static int[] startIsolation(final Object[] objects)
	{
		return WshRuntime_c.startIsolation(objects);
	}

	public static void stopIsolation(final int lock)
	{
		WshRuntime_c.stopIsolation(new int[] { lock });
	}

	public static void stopIsolation(final int[] locks)
	{
		WshRuntime_c.stopIsolation(locks);
	}

	/** Checks that the current activity may read the object's fields (see WshRuntime_c.check). */
	public static void checkRead(final java.lang.Object o)
	{
		// Index -1 marks a check on the object as a whole rather than on an element.
		WshRuntime_c.check(currentWorker(), o, -1, true);
	}

	public static void checkWrite(final java.lang.Object o)
	{
		WshRuntime_c.check(currentWorker(), o, -1, false);
	}

	public static void checkRead(final ActivityRunner w, final java.lang.Object o)
	{
		WshRuntime_c.check(w, o, -1, true);
	}

	public static void checkWrite(final ActivityRunner w, final java.lang.Object o)
	{
		WshRuntime_c.check(w, o, -1, false);
	}

	/** Checks that the current activity may read element index of the array. */
	public static void checkRead(final java.lang.Object array, final int index)
	{
		WshRuntime_c.check(currentWorker(), array, index, true);
	}

	public static void checkWrite(final java.lang.Object array, final int index)
	{
		WshRuntime_c.check(currentWorker(), array, index, false);
	}

	public static void checkRead(final ActivityRunner w, final java.lang.Object array, final int index)
	{
		WshRuntime_c.check(w, array, index, true);
	}

	public static void checkWrite(final ActivityRunner w, final java.lang.Object array, final int index)
	{
		WshRuntime_c.check(w, array, index, false);
	}
}
