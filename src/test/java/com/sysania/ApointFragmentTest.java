/*
 * Drives the appointment page of MainActivity under Robolectric against the local SiteServer.
 * Before each test the activity is launched, the second fragment is taken, and the test waits
 * until the first captcha has loaded. The captcha session is read from the fragment's cookie
 * field, and SiteServer.captchas, keyed by session id, gives the code the server expects, so a
 * test can answer correctly or wrongly on purpose. The tests check the slot list dialog, the
 * server's error toasts and the local empty-field error. After a refresh or a finished check, the
 * fragment must hold a new cookie and a loaded captcha image.
 */
package com.sysania;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApointFragmentTest {
    MainActivity activity;
    ApointFragment fragment;
    TextView captcha;

    @BeforeClass
    public static void startSite() throws Exception {
        SiteServer.start();
    }

    /** Launches the app and waits until the first captcha has loaded. */
    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 is the appointment page: the pager creates page 0 and its neighbour during
        // setup, in that order.
        fragment = (ApointFragment) activity.getSupportFragmentManager().getFragments().get(1);
        captcha = (TextView) activity.findViewById(R.id.editText);
        // A hidden dialog means the first captcha request has finished, so fragment.cookie is set
        // before any test reads it.
        CentreFragmentTest.await(() -> !activity.dialog.isShowing());
    }

    /** Types what the captcha image of the app's session shows, as a person would read it. */
    void typeCaptcha() {
        // Example: for a cookie such as "JSESSIONID=abc; Path=/", the split keeps
        // "JSESSIONID=abc", and dropping the 11-character prefix leaves "abc", the key under which
        // the server stored the code.
        captcha.setText(SiteServer.captchas.get(fragment.cookie.split(";")[0].substring("JSESSIONID=".length())));
    }

    /**
     * A different cookie shows that a new captcha session was fetched; waiting for the dialog as
     * well makes sure the image request has ended before the drawable is checked.
     */
    void refreshed(String cookie) throws Exception {
        CentreFragmentTest.await(() -> !activity.dialog.isShowing() && !cookie.equals(fragment.cookie));
        assertNotNull(((ImageView) activity.findViewById(R.id.captcha)).getDrawable());
    }

    @Test
    public void showsCaptchaAndRefreshesIt() throws Exception {
        String cookie = fragment.cookie;
        assertNotNull(cookie);
        assertNotNull(((ImageView) activity.findViewById(R.id.captcha)).getDrawable());
        // A refresh must open a new server session, so refreshed waits until the cookie differs
        // from the one saved above.
        activity.findViewById(R.id.imgRefresh).performClick();
        refreshed(cookie);
    }

    @Test
    public void listsSlotsOfTheChosenOfficeThenRefreshesCaptcha() throws Exception {
        ((Spinner) activity.findViewById(R.id.spinner9)).setSelection(1);
        typeCaptcha();
        String cookie = fragment.cookie;
        activity.findViewById(R.id.btnCheck).performClick();
        CentreFragmentTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Appointment Availability", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        String[] headings = {"PSK Bandra\nPassport Normal Appointment\nAvailable for 17/12/2026",
                "PSK Bandra\nPassport Tatkaal Appointment", "PSK Thane\nPassport PCC Appointment"};
        // The list must hold exactly these rows in server order. Each row is matched only on its
        // start, so it may carry more details after the heading.
        assertEquals(headings.length, list.getAdapter().getCount());
        for (int i = 0; i < headings.length; i++) {
            String row = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
            assertTrue(row, row.startsWith(headings[i]));
        }
        // After the positive button is tapped, the test expects a new captcha session and image;
        // the check has already used up the old session's code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        refreshed(cookie);
    }

    @Test
    public void showsServerErrorForWrongCaptcha() throws Exception {
        // The server's codes have five characters, so this six-character guess can never match and
        // the server answers with its invalid-captcha error, shown as a toast.
        captcha.setText("WRONG1");
        activity.findViewById(R.id.btnCheck).performClick();
        CentreFragmentTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid captcha", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkBeforeCaptchaHasLoadedShowsServerError() throws Exception {
        // An executor that drops every AsyncTask keeps the new activity from loading a captcha, so
        // no session code exists when Check is tapped. The activity from launch is replaced
        // because it has already loaded one.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.editText)).setText("ABCDE");
        activity.findViewById(R.id.btnCheck).performClick();
        CentreFragmentTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Captcha expired, please refresh it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForEmptyCaptcha() {
        // An empty field is refused in the app itself: the field gets an error and no AlertDialog
        // appears.
        activity.findViewById(R.id.btnCheck).performClick();
        assertEquals("Please enter above captcha", captcha.getError().toString());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog));
    }
}
