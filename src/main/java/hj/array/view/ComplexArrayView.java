/*
 * Base for views over real arrays that hold each complex value as two elements. The constructor
 * doubles the offset and rebuilds the bounds with the last dimension twice as long. Subclasses can
 * then index the raw array with the same offset-plus-ordinal rule that plain views use.
 * getRowOffset undoes the doubling and reports row starts in complex units.
 */
package hj.array.view;

import hj.array.ContiguousRange;
import hj.array.RegionRectangular;
import hj.lang.ArrayView;
import hj.lang.region;

public class ComplexArrayView extends ArrayView
{

	public ComplexArrayView(final int offset, final region bounds)
	{
		// The offset arrives in complex values; doubling it turns it into an element index, so an
		// offset of 3 becomes 6.
		super(offset * 2, adaptBoundariesForComplex(bounds));
	}

	/**
	 * Here, the boundaries are adapted for complex access. A complex consists
	 * of 2 values. We need to adapt the region, accordingly.
	 * 
	 * @param bounds
	 *        The original boundaries.
	 * @return The adapted boundaries.
	 */
	public static region adaptBoundariesForComplex(final region bounds)
	{
		// bounds must be a RegionRectangular, or the cast throws ClassCastException. Every low
		// bound is kept, and only the length of the last dimension is doubled.
		final region[] dimensions = new region[bounds.rank];
		final RegionRectangular rr = (RegionRectangular) bounds;
		if (bounds.rank == 1)
			dimensions[0] = new ContiguousRange(rr.low_I, rr.low_I + rr.lg_I * 2 - 1);

		if (bounds.rank == 2)
		{
			dimensions[0] = new ContiguousRange(rr.low_I, rr.low_I + rr.lg_I - 1);
			dimensions[1] = new ContiguousRange(rr.low_J, rr.low_J + rr.lg_J * 2 - 1);
		}

		if (bounds.rank == 3)
		{
			dimensions[0] = new ContiguousRange(rr.low_I, rr.low_I + rr.lg_I - 1);
			dimensions[1] = new ContiguousRange(rr.low_J, rr.low_J + rr.lg_J - 1);
			dimensions[2] = new ContiguousRange(rr.low_K, rr.low_K + rr.lg_K * 2 - 1);
		}

		if (bounds.rank == 4)
		{
			dimensions[0] = new ContiguousRange(rr.low_I, rr.low_I + rr.lg_I - 1);
			dimensions[1] = new ContiguousRange(rr.low_J, rr.low_J + rr.lg_J - 1);
			dimensions[2] = new ContiguousRange(rr.low_K, rr.low_K + rr.lg_K - 1);
			dimensions[3] = new ContiguousRange(rr.low_L, rr.low_L + rr.lg_L * 2 - 1);
		}

		if (bounds.rank == 5)
		{
			dimensions[0] = new ContiguousRange(rr.low_I, rr.low_I + rr.lg_I - 1);
			dimensions[1] = new ContiguousRange(rr.low_J, rr.low_J + rr.lg_J - 1);
			dimensions[2] = new ContiguousRange(rr.low_K, rr.low_K + rr.lg_K - 1);
			dimensions[3] = new ContiguousRange(rr.low_L, rr.low_L + rr.lg_L - 1);
			dimensions[4] = new ContiguousRange(rr.low_M, rr.low_M + rr.lg_M * 2 - 1);
		}

		return new RegionRectangular(dimensions);
	}

	@Override
	public int getRowOffset(final int i)
	{
		// Dividing by 2 turns an element ordinal back into a count of complex values; for example,
		// 12 becomes 6.
		return region.ordinal(i, region.low_J) / 2;
	}

	@Override
	public int getRowOffset(final int i, final int j)
	{
		// Same conversion one rank higher, with the row starting at low_K of the third dimension.
		return region.ordinal(i, j, region.low_K) / 2;
	}

}
