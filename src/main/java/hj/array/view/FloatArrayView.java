/*
 * Maps a region's points, or one to five int indices, onto elements of a float array that may be
 * shared. Every access uses offset plus the region's ordinal as the array index, so the layout of
 * the dimensions is decided by the region alone. Views from restriction share the same array and
 * offset, and a write through any of them is seen by all.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class FloatArrayView extends ArrayView
{
	/**
	 * Stored by reference; final fixes the reference but not the elements.
	 */
	public final float[] baseArray;

	public FloatArrayView(final float[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final float get(final point p)
	{
		// Example: offset 2 and ordinal 6 read baseArray[8].
		return baseArray[offset + region.ordinal(p)];
	}

	public final float get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final float get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final float get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final float get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final float get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final float value, final int i)
	{
		// Java throws ArrayIndexOutOfBoundsException when offset plus ordinal falls outside
		// baseArray.
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final float value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final float value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final float value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final float value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final float value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final FloatArrayView restriction(final region r)
	{
		// Offset is unchanged, so both views count from the same start of baseArray.
		return new FloatArrayView(baseArray, offset, region.restriction(r));
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public float[] getBackingArray()
	{
		return baseArray;
	}
}
