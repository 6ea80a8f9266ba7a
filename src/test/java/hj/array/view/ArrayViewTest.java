/*
 * Checks how int and complex array views map points of a two-dimensional rectangular region onto a
 * flat backing array that starts at an offset, storing row by row. The complex case also checks
 * how a region is widened so that each complex element takes two doubles.
 */
package hj.array.view;

import static org.junit.Assert.assertEquals;

import hj.array.ContiguousRange;
import hj.array.RegionRectangular;
import hj.lang.point;
import hj.lang.region;
import org.junit.Test;

public class ArrayViewTest {
    /**
     * Builds a region of rows lo1..hi1 and columns lo2..hi2, both bounds inclusive.
     */
    private static RegionRectangular rect(int lo1, int hi1, int lo2, int hi2) {
        return new RegionRectangular(new region[] {new ContiguousRange(lo1, hi1), new ContiguousRange(lo2, hi2)});
    }

    @Test
    public void twoDimensionalViewWithLowBoundsAndOffsetIsRowMajor() {
        int[] base = new int[20];
        IntArrayView v = new IntArrayView(base, 3, rect(1, 3, 2, 5));
        v.set(7, 2, 4);
        // Rows start at 1 and hold 4 columns starting at 2, so (2,4) lands at offset 3 + (2-1)*4 +
        // (4-2) = 9.
        assertEquals(7, base[3 + 4 + 2]);
        assertEquals(7, v.get(new point(2, 4)));
        v.set(9, new point(3, 5));
        // (3,5) lands at 3 + (3-1)*4 + (5-2) = 14.
        assertEquals(9, base[3 + 11]);
        assertEquals(9, v.get(3, 5));
        assertEquals(3, v.getDimensionSize(1));
        assertEquals(4, v.getDimensionSize(2));
        assertEquals(4, v.getRowOffset(2));
    }

    @Test
    public void complexViewsDoubleOnlyTheLastDimension() {
        RegionRectangular r1 = (RegionRectangular) ComplexArrayView.adaptBoundariesForComplex(new ContiguousRange(5, 7));
        assertEquals(5, r1.low_I);
        // A one-dimensional range keeps its low bound, and its 3 elements become 6 slots.
        assertEquals(6, r1.lg_I);
        RegionRectangular r2 = (RegionRectangular) ComplexArrayView.adaptBoundariesForComplex(rect(1, 3, 2, 5));
        assertEquals(1, r2.low_I);
        assertEquals(3, r2.lg_I);
        assertEquals(2, r2.low_J);
        // The row dimension stays at 3 and only the column dimension doubles, from 4 to 8.
        assertEquals(8, r2.lg_J);

        double[] base = new double[30];
        ComplexDoubleArrayView v = new ComplexDoubleArrayView(base, 1, rect(1, 3, 2, 5));
        v.set(1.5, 2, 3); // imaginary part of element (2,2): slot 2 + 8 + 1
        assertEquals(1.5, base[2 + 8 + 1], 0);
        // The row offset reads 4 here, as it does for the int view, although each stored row holds
        // 8 doubles.
        assertEquals(4, v.getRowOffset(2));
    }
}
