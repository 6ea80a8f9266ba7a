/*
 * Gives float-level access to the storage of a complex array, using the offset and region that
 * ComplexArrayView has doubled for two elements per complex value. Each get and set computes
 * offset plus the region's ordinal and reads or writes that single element of baseArray. A complex
 * value therefore spans two index positions along the last dimension.
 */
package hj.array.view;

import hj.lang.point;
import hj.lang.region;

public final class ComplexFloatArrayView extends ComplexArrayView
{
	/**
	 * The caller's array, stored without copying and shared with anyone else who holds it.
	 */
	public final float[] baseArray;

	public ComplexFloatArrayView(final float[] baseArray, final int offset, final region bounds)
	{
		super(offset, bounds);
		this.baseArray = baseArray;
	}

	public final float get(final point p)
	{
		// Example: an offset given as 1 becomes 2, and an ordinal of 4 then reads baseArray[6].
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
		// Writes one float component only; the other half of the complex value is left as it was.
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

	/**
	 * Hands back the live array, so writes through it are visible here.
	 */
	public float[] getBackingArray()
	{
		return baseArray;
	}
}
