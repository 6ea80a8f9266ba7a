/*
 * Maps a region's points, or one to five int indices, onto a short array that may be shared with
 * other views. Every get and set uses offset plus the region's ordinal as the index into
 * baseArray. restriction narrows the region while keeping the array and offset, so both views read
 * and write the same elements.
 */
package hj.array.view;

import hj.lang.ArrayView;
import hj.lang.point;
import hj.lang.region;

public final class ShortArrayView extends ArrayView
{
	/**
	 * Stored by reference without copying; final fixes only the reference.
	 */
	public final short[] baseArray;

	public ShortArrayView(final short[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final short get(final point p)
	{
		// Example: offset 6 and ordinal 1 read baseArray[7].
		return baseArray[offset + region.ordinal(p)];
	}

	public final short get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final short get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final short get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final short get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final short get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final short value, final int i)
	{
		// Java throws ArrayIndexOutOfBoundsException if offset plus ordinal falls outside
		// baseArray.
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final short value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final short value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final short value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final short value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final short value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/** The elements of this view whose points are in r, sharing its array. */
	public final ShortArrayView restriction(final region r)
	{
		// Offset is kept, so the restricted view counts positions from the same start.
		return new ShortArrayView(baseArray, offset, region.restriction(r));
	}

	/**
	 * Returns the live array, so writes through it show up in every view that shares it.
	 */
	public short[] getBackingArray()
	{
		return baseArray;
	}
}
