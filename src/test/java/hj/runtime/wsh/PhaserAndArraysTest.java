/*
 * Checks three things: how regions iterate and report their bounds; how arrays built by the
 * factory over a distribution are filled point by point and restricted; and whether activities
 * registered on one phaser move through each phase together. The array and phaser tests run inside
 * a two-worker root activity and copy their results out for the asserts.
 */
package hj.runtime.wsh;

import static hj.runtime.wsh.Hj.finish;
import static hj.runtime.wsh.Hj.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import hj.array.sharedmemory.SpecializedArrayFactory;
import hj.array.view.IntArrayView;
import hj.lang.Runtime;
import hj.lang.dist;
import hj.lang.phaser;
import hj.lang.phaserMode;
import hj.lang.point;
import hj.lang.region;
import hj.runtime.wsh.phaser.PhaserRegMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class PhaserAndArraysTest {
    private static region rect(int lo1, int hi1, int lo2, int hi2) {
        return region.factory.region(region.factory.region(lo1, hi1), region.factory.region(lo2, hi2));
    }

    @Test
    public void regionIteratesItsPointsRowMajor() {
        region r = rect(1, 2, 0, 2);
        // 2 rows times 3 columns give 6 points.
        assertEquals(6, r.size());
        List<String> points = new ArrayList<String>();
        for (Iterator<point> it = r.iterator(); it.hasNext();)
            points.add(it.next().toString());
        assertEquals("[[1, 0], [1, 1], [1, 2], [2, 0], [2, 1], [2, 2]]", points.toString());
        // rank takes a zero-based dimension index, so rank(1) is the column range 0..2.
        assertEquals(0, r.rank(1).low());
        assertEquals(2, r.rank(1).high());
    }

    @Test(timeout = 60000)
    public void factoryArrayIsFilledPointwiseAndRestrictionsKeepPositions() {
        Object[] seen = new Object[4];
        root(2, () -> {
            dist d = dist.factory.constant(rect(1, 3, 0, 1));
            // The fill function stores 10*row + col, so the value of each element spells out its
            // own point.
            IntArrayView a = SpecializedArrayFactory.factory.newIntArrayView(d, p -> p.get(0) * 10 + p.get(1), true,
                    false, false);
            // Point (2,1) holds 2*10 + 1 = 21.
            seen[0] = a.get(2, 1);
            // Rows 2..5 intersected with 1..3 leave rows 2..3, with only column 1, so 2 points.
            // The view keeps the original coordinates, and (3,1) still reads 31.
            IntArrayView part = a.restriction(rect(2, 5, 1, 1));
            seen[1] = part.get(3, 1) + "/" + part.region.size();
            // A constant distribution maps every point, including (3,0), to the current place.
            seen[2] = d.get(new point(3, 0)) == Runtime.here();
            // Rows 0..1 and column 0 intersected with the distribution's region leave the single
            // point (1,0).
            seen[3] = d.restriction(rect(0, 1, 0, 0)).region.size();
        });
        assertEquals(21, seen[0]);
        assertEquals("31/2", seen[1]);
        assertEquals(true, seen[2]);
        assertEquals(1, seen[3]);
    }

    @Test(timeout = 60000)
    public void activitiesOnAPhaserPassEachPhaseTogetherAndOneRunsTheSingle() {
        int n = 4, phases = 5;
        AtomicInteger[] arrived = new AtomicInteger[phases];
        for (int i = 0; i < phases; i++)
            arrived[i] = new AtomicInteger();
        List<Integer> early = Collections.synchronizedList(new ArrayList<Integer>());
        AtomicInteger singles = new AtomicInteger();
        root(2, () -> {
            phaser ph = new phaser();
            finish(() -> {
                for (int k = 0; k < n; k++) {
                    // Registration goes through the parent's checkPhaserUse. The mode it returns
                    // is handed to the child's constructor, so the child starts out registered on
                    // the phaser.
                    Activity parent = (Activity) Runtime.getCurrentActivity();
                    PhaserRegMode mode = parent.checkPhaserUse(
                            new PhaserRegMode(ph.getPhaser(), PhaserImpl.PhaserModeToImplMode(phaserMode.SIG_WAIT_SINGLE)));
                    Runtime.here().runAsync(new Activity(Collections.singletonList(mode)) {
                        @Override
                        public void runHjTask() {
                            // In each phase an activity counts itself in and then waits at next.
                            // Finding a count below n after next means it passed the barrier
                            // before every activity had arrived.
                            for (int p = 0; p < phases; p++) {
                                arrived[p].incrementAndGet();
                                doNext();
                                if (arrived[p].get() != n)
                                    early.add(p);
                            }
                            // doNext1 returns a number from each of the four calls, and the assert
                            // below needs these to add up to 1 in total.
                            singles.addAndGet(doNext1("op1"));
                            doNext2();
                        }
                    });
                }
            });
        });
        assertEquals(Collections.emptyList(), early);
        assertEquals(1, singles.get());
    }
}
