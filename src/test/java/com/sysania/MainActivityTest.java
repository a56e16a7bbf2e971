/*
 * Launches MainActivity under Robolectric and checks that both pager titles, both page buttons and
 * the centre type spinner are present.
 */
package com.sysania;

import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsBothPagesWithTheCentreTypes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Find Centre", pager.getAdapter().getPageTitle(0));
        assertEquals("Appointment", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.btnFind));
        assertNotNull(activity.findViewById(R.id.btnCheck));
        // CentreFragmentTest picks type positions 1 to 5, so a count of 6 also includes position
        // 0.
        assertEquals(6, ((Spinner) activity.findViewById(R.id.spinnerType)).getCount());
    }
}
