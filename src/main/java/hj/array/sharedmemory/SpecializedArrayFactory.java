package hj.array.sharedmemory;

import java.util.Iterator;

import hj.array.Operator;
import hj.array.view.BooleanArrayView;
import hj.array.view.ByteArrayView;
import hj.array.view.CharArrayView;
import hj.array.view.DoubleArrayView;
import hj.array.view.FloatArrayView;
import hj.array.view.IntArrayView;
import hj.array.view.LongArrayView;
import hj.array.view.ShortArrayView;
import hj.lang.dist;
import hj.lang.point;

/**
 * Makes the HJ arrays of the shared-memory runtime: a view over a fresh flat array of the dist's
 * region, whose elements the pointwise operator, when given, initialises. The three flags are the
 * compiler's array properties; a fresh Java array is already zeroed and writable, so they change
 * nothing here.
 */
public class SpecializedArrayFactory
{
	/**
	 * One shared instance serves every caller; the factory has no fields, so calls do not affect
	 * each other.
	 */
	public static final SpecializedArrayFactory factory = new SpecializedArrayFactory();

	public ShortArrayView newShortArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		// With offset 0 and the dist's own region, the array holds one slot per point; a 2x3
		// region gives a six-element array.
		final ShortArrayView a = new ShortArrayView(new short[d.region.size()], 0, d.region);
		// An empty region, such as lo 0 and hi -1, has size 0, so the loop never runs and init is
		// never called.
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				// shortValue narrows as a Java cast does, so an Integer 70000 from init is stored
				// as 4464.
				a.set(((Number) init.apply(p)).shortValue(), p);
			}
		return a;
	}

	public IntArrayView newIntArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final IntArrayView a = new IntArrayView(new int[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				// Any Number is accepted here, and a Double 2.9 from init is truncated to 2.
				a.set(((Number) init.apply(p)).intValue(), p);
			}
		return a;
	}

	public LongArrayView newLongArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final LongArrayView a = new LongArrayView(new long[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				a.set(((Number) init.apply(p)).longValue(), p);
			}
		return a;
	}

	public DoubleArrayView newDoubleArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final DoubleArrayView a = new DoubleArrayView(new double[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				a.set(((Number) init.apply(p)).doubleValue(), p);
			}
		return a;
	}

	public FloatArrayView newFloatArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final FloatArrayView a = new FloatArrayView(new float[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				a.set(((Number) init.apply(p)).floatValue(), p);
			}
		return a;
	}

	public BooleanArrayView newBooleanArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final BooleanArrayView a = new BooleanArrayView(new boolean[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				// The result is cast to Boolean and unboxed, so a null or non-Boolean value from
				// init throws rather than being stored.
				a.set((Boolean) init.apply(p), p);
			}
		return a;
	}

	public CharArrayView newCharArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final CharArrayView a = new CharArrayView(new char[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				// Unlike the numeric methods, nothing is converted here, so an Integer from init
				// fails the Character cast.
				a.set((Character) init.apply(p), p);
			}
		return a;
	}

	public ByteArrayView newByteArrayView(final dist d, final Operator.Pointwise init, final boolean mutable,
			final boolean zeroed, final boolean safe)
	{
		final ByteArrayView a = new ByteArrayView(new byte[d.region.size()], 0, d.region);
		if (init != null)
			for (final Iterator<point> it = d.iterator(); it.hasNext();)
			{
				final point p = it.next();
				// byteValue keeps only the low 8 bits, so an Integer 300 becomes 44.
				a.set(((Number) init.apply(p)).byteValue(), p);
			}
		return a;
	}
}
