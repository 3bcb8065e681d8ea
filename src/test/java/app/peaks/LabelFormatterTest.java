/*
 * Checks that running a peak through the metric or imperial distance formatter makes the primary
 * label carry its distance and the secondary label its height, each in that system's units. The
 * default locale is pinned to US for each test and restored afterwards, so the decimal separator
 * in "12.3 km" does not depend on the machine's locale.
 */
package app.peaks;

import static org.junit.Assert.assertEquals;

import app.capture.Peak;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LabelFormatterTest {

    private Locale saved;

    @Before
    public void useUsLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private static Peak peak(int height, float distance) {
        return new Peak("1", "Dom", 0, 0, height, distance, null, true);
    }

    @Test
    public void metricLabelsShowKilometresOrMetres() {
        // 12345 m of distance reads as 12.3 km, while the 4545 m height stays whole metres.
        Peak dom = peak(4545, 12345f);
        MetricDistanceFormatter.INSTANCE.formatDistances(Collections.singletonList(dom));
        assertEquals("Dom (12.3 km)", PrimaryLabelFormatter.INSTANCE.formatLabel(dom));
        assertEquals("Dom (4545 m)", SecondaryLabelFormatter.INSTANCE.formatLabel(dom));
    }

    @Test
    public void imperialLabelsShowMilesOrFeet() {
        Peak dom = peak(3000, 5000f);
        // 5000 m is about 3.107 mi, shown as 3.1 mi; a 3000 m height is about 9842.5 ft, shown
        // rounded as 9843 ft.
        ImperialDistanceFormatter.INSTANCE.formatDistances(Collections.singletonList(dom));
        assertEquals("Dom (3.1 mi)", PrimaryLabelFormatter.INSTANCE.formatLabel(dom));
        assertEquals("Dom (9843 ft)", SecondaryLabelFormatter.INSTANCE.formatLabel(dom));
    }
}
