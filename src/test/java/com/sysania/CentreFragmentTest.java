/*
 * Drives the centre-search page under Robolectric against the local SiteServer. Each test picks a
 * centre type and a search option, fills a state, district or pin code, taps Find, and reads the
 * text of the "Passport Centre" dialog. await is the polling helper that ApointFragmentTest and
 * Start use as well: it runs the main looper so that results posted from background requests reach
 * the views, then tests the condition. select and choose idle the looper after each selection, so
 * spinner listeners that fill dependent lists run before the next step.
 */
package com.sysania;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import site.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CentreFragmentTest {
    MainActivity activity;

    @BeforeClass
    public static void startSite() throws Exception {
        SiteServer.start();
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Tries up to 500 times with a 20 ms sleep between tries, about 10 seconds in all, then fails
     * the test. The looper is idled before each check because a reply only reaches the UI once its
     * posted callback runs.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no answer from the site");
    }

    Spinner spinner(int id) {
        return (Spinner) activity.findViewById(id);
    }

    void select(int id, int position) {
        spinner(id).setSelection(position);
        // A selection listener runs from a message that setSelection posts, so idling here
        // delivers it before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The positions are spinner indexes. The type is set, and its listener run, before the option
     * is picked.
     */
    void choose(int type, int option) {
        select(R.id.spinnerType, type);
        select(R.id.spinnerSType, option);
    }

    /** Taps Find and returns the text of the "Passport Centre" dialog. */
    String find() throws InterruptedException {
        activity.findViewById(R.id.btnFind).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog gives only the most recent dialog, so the title check makes sure the
        // text comes from the search result and not from some other dialog.
        assertEquals("Passport Centre", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return ((TextView) dialog.findViewById(R.id.dialogTxt)).getText().toString();
    }

    @Test
    public void findsPskByPassportOffice() throws Exception {
        choose(1, 1);
        select(R.id.spinnerState, 2);
        String text = find();
        assertTrue(text, text.contains("NAME - PSK Bandra") && text.contains("NAME - PSK Thane"));
        assertFalse(text, text.contains("Saket"));
    }

    @Test
    public void findsPskByPinCode() throws Exception {
        choose(1, 2);
        ((TextView) activity.findViewById(R.id.pincode)).setText("110017");
        String text = find();
        assertTrue(text, text.contains("PSK Saket") && !text.contains("Herald"));
    }

    @Test
    public void findsCollectionCentreByStateThenDistrict() throws Exception {
        choose(2, 1);
        select(R.id.spinnerState, 1);
        // The district spinner is filled from a server reply after the state is picked, so its
        // count is awaited before position 1 is selected.
        await(() -> spinner(R.id.spinnerDis).getCount() == 2);
        select(R.id.spinnerDis, 1);
        String text = find();
        assertTrue(text, text.contains("NAME - DPC Kalkaji") && !text.contains("Connaught"));
    }

    @Test
    public void findsCollectionCentreByPinCode() throws Exception {
        choose(2, 2);
        ((TextView) activity.findViewById(R.id.pincode)).setText("400001");
        String text = find();
        assertTrue(text, text.contains("SPC Fort") && !text.contains("Thane"));
    }

    @Test
    public void findsPoliceStationByStateThenDistrict() throws Exception {
        choose(3, 2);
        // For this type and option the state spinner is itself filled from the server, so the test
        // waits until position 1 holds Thane before selecting it.
        await(() -> "Thane".equals(spinner(R.id.spinnerState).getItemAtPosition(1)));
        select(R.id.spinnerState, 1);
        String text = find();
        assertTrue(text, text.contains("DISTRICT - Thane") && text.contains("NAME - Naupada"));
        assertFalse(text, text.contains("Colaba"));
    }

    @Test
    public void findWaitsForTheDistrictList() throws Exception {
        // With no district list loaded yet, both taps on Find must leave the loading dialog
        // hidden, which means no search was started.
        select(R.id.spinnerType, 3);
        activity.findViewById(R.id.btnFind).performClick();
        choose(2, 1);
        activity.findViewById(R.id.btnFind).performClick();
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void findsMissionByCountry() throws Exception {
        choose(4, 2);
        String text = find();
        assertTrue(text, text.contains("NAME - Embassy of India, Abu Dhabi") && !text.contains("Washington"));
    }

    @Test
    public void findsPassportOfficeByCity() throws Exception {
        choose(5, 2);
        String text = find();
        // The server sends the address parts joined by "####", and the dialog must show them on
        // separate lines.
        assertTrue(text, text.contains("Office Address:\nRegional Passport Office Mumbai\nWorli"));
        assertTrue(text, text.contains("Phone - 022-24931731") && !text.contains("Delhi"));
    }

    @Test
    public void showsNoCentreFoundForAnUnknownPinCode() throws Exception {
        choose(1, 2);
        ((TextView) activity.findViewById(R.id.pincode)).setText("999999");
        // No record matches this pin code, so the server returns an empty list, and the dialog
        // then shows only this message.
        assertEquals("No centre found", find());
    }
}
