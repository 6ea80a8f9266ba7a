/*
 * Reads and writes the doubles behind a complex view, after ComplexArrayView has doubled the
 * offset and the last dimension of the region. Every overload indexes baseArray at offset plus the
 * region's ordinal. Indices therefore address single components, not whole complex values, and the
 * last index spans twice as many positions as there are complex values.
 */
package hj.array.view;

import hj.lang.point;
import hj.lang.region;

public final class ComplexDoubleArrayView extends ComplexArrayView
{
	/**
	 * Kept by reference, so writes through the view land in the caller's array.
	 */
	public final double[] baseArray;

	public ComplexDoubleArrayView(final double[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final double get(final point p)
	{
		// Example: an offset given as 2 is stored as 4, so an ordinal of 1 reads baseArray[5].
		return baseArray[offset + region.ordinal(p)];
	}

	public final double get(final int i)
	{
		return baseArray[offset + region.ordinal(i)];
	}

	public final double get(final int i, final int j)
	{
		return baseArray[offset + region.ordinal(i, j)];
	}

	public final double get(final int i, final int j, final int k)
	{
		return baseArray[offset + region.ordinal(i, j, k)];
	}

	public final double get(final int i, final int j, final int k, final int l)
	{
		return baseArray[offset + region.ordinal(i, j, k, l)];
	}

	public final double get(final int i, final int j, final int k, final int l, final int m)
	{
		return baseArray[offset + region.ordinal(i, j, k, l, m)];
	}

	public final void set(final double value, final int i)
	{
		// A one-index set writes one component; storing a whole complex value takes two calls.
		baseArray[offset + region.ordinal(i)] = value;
	}

	public final void set(final double value, final point p)
	{
		baseArray[offset + region.ordinal(p)] = value;
	}

	public final void set(final double value, final int i, final int j)
	{
		baseArray[offset + region.ordinal(i, j)] = value;
	}

	public final void set(final double value, final int i, final int j, final int k)
	{
		baseArray[offset + region.ordinal(i, j, k)] = value;
	}

	public final void set(final double value, final int i, final int j, final int k, final int l)
	{
		baseArray[offset + region.ordinal(i, j, k, l)] = value;
	}

	public final void set(final double value, final int i, final int j, final int k, final int l, final int m)
	{
		baseArray[offset + region.ordinal(i, j, k, l, m)] = value;
	}

	/**
	 * Returns that same array, not a copy.
	 */
	public double[] getBackingArray()
	{
		return baseArray;
	}
}
