/*
 * Tests Skyline.computeGroups and advanceGroup on six peaks of a 3600 px panorama. The checks
 * cover the group each peak joins by the view range, the removal of peaks under minHeight, the
 * dropping of groups past maxGroups, and the reset of each shown peak's tracked state on
 * regrouping. advanceGroup moves the highlight to the next group and wraps after the last.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.callback.GlobalMatcherState;
import app.geometry.GeometryUtil;
import app.render.DefaultMatcherState;
import com.welbetia.ar.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

@RunWith(AppTestRunner.class)
public class SkylineTest {

    static Peak peak(String id, int column, int height) {
        // Every peak sits on row 900, the horizon of an 1800-row panorama, with its bearing
        // computed for the same 1800 by 3600 size.
        return new Peak(id, id, column, 900, height, 1000f, GeometryUtil.toBearing(column, 900, 1800, 3600), true);
    }

    /** Six peaks on a 3600 px (10 px per degree) panorama, grouped with a 7.5 degree range. */
    static Skyline skyline() {
        List<Peak> peaks = new ArrayList<>();
        peaks.add(peak("a", 40, 3000));
        peaks.add(peak("b", 90, 2900));   // 5 degrees from a
        peaks.add(peak("c", 3590, 2800)); // 5 degrees from a across north, 10 from b
        peaks.add(peak("d", 1000, 2700));
        peaks.add(peak("f", 60, 2600));   // near a and b
        peaks.add(peak("e", 2000, 10));   // below minHeight
        // layers is set to an empty list before grouping.
        Skyline s = new Skyline(new Mat(10, 3600, CvType.CV_8UC1), peaks, null);
        s.layers = new ArrayList<>();
        RenderContext bounds = new RenderContext();
        bounds.minHeight = 100;
        // A range of 7.5 degrees is 75 px at 10 px per degree.
        s.computeGroups(bounds, 7.5f);
        return s;
    }

    static List<String> ids(List<Peak> peaks) {
        List<String> ids = new ArrayList<>();
        for (Peak p : peaks) ids.add(p.id);
        return ids;
    }

    @Test
    public void groupsKeepPeaksApartByTheViewRange() {
        Skyline s = skyline();
        // highest first joins the first group with no peak within 75 px, distances wrapping at north
        assertEquals(3, s.groups.size());
        // Trace: a (40) opens group 0; b (90) is 50 px from a and opens group 1; c (3590) is 50 px
        // from a across north but 100 from b and joins group 1; d (1000) fits group 0; f (60) is
        // 20 px from a, 30 from b and 70 from c, so it opens group 2.
        assertEquals(List.of("a", "d"), ids(s.groups.get(0)));
        assertEquals(List.of("b", "c"), ids(s.groups.get(1)));
        assertEquals(List.of("f"), ids(s.groups.get(2)));
        assertFalse(ids(s.visiblePeaks).contains("e"));
        assertTrue(s.groups.get(0).get(0).highlighted);
        // groupIndexes maps d to its position 1 within group 0.
        assertEquals(Integer.valueOf(1), s.groupIndexes.get(0).get(s.groups.get(0).get(1)));
    }

    @Test
    public void advancingMovesTheHighlightAndWraps() {
        Skyline s = skyline();
        assertEquals(1, s.advanceGroup());
        assertFalse(s.groups.get(0).get(0).highlighted);
        assertTrue(s.currentPeaks().get(0).highlighted);
        s.advanceGroup();
        // With three groups, two advances from group 1 wrap back to 0.
        assertEquals(0, s.advanceGroup());
        assertEquals(List.of("a", "d"), ids(s.currentPeaks()));
    }

    @Test
    public void groupsBeyondMaxGroupsAreDropped() {
        Skyline s = skyline();
        RenderContext bounds = new RenderContext();
        bounds.minHeight = 100;
        bounds.maxGroups = 2;
        // Regrouping with maxGroups 2 leaves out f's group, and f is no longer visible.
        s.computeGroups(bounds, 7.5f);
        assertEquals(2, s.groups.size());
        assertFalse(ids(s.visiblePeaks).contains("f"));
    }

    @Test
    public void regroupingResetsTheTrackedStateOfTheShownPeaks() {
        Skyline s = skyline();
        Peak a = s.groups.get(0).get(0);
        a.prevBearing = GeometryUtil.toBearing(100, 900, 1800, 3600);
        a.matcherState = new GlobalMatcherState();
        a.cachedX = 7;
        a.scoredMask = new ScoredMat(new Mat(), 0.5f);
        // A fresh RenderContext with minHeight left at its default.
        s.computeGroups(new RenderContext(), 7.5f);
        // prevBearing is the same object as bearing again, not just an equal value.
        assertSame(a.bearing, a.prevBearing);
        assertTrue(a.matcherState instanceof DefaultMatcherState);
        assertNull(a.cachedX);
        assertNull(a.scoredMask);
    }
}
