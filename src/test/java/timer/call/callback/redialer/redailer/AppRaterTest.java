/*
 * Checks the rate prompt. Launches are counted in the "apprater2" preferences, and the prompt
 * waits until the first launch is over a day old. It then shows with a picture fetched from the
 * picture host, and either button sets "dontshowagain" so later launches never prompt. The
 * agreement is marked accepted before each test so its dialog never becomes the latest one.
 */
package timer.call.callback.redialer.redailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class AppRaterTest extends AppLaunch {
    private SharedPreferences prefs;

    @Before
    public void agreed() {
        app.getSharedPreferences("generalagreement", 0).edit().putBoolean("agreed", true).commit();
        prefs = app.getSharedPreferences("apprater2", 0);
    }

    /**
     * Moves the stored first launch back one day plus one millisecond, just past the wait; for
     * example, now minus 86,400,001 ms.
     */
    private void aDayLater() {
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1).commit();
    }

    /**
     * The first launch records the first-launch date, and backdating it makes the second launch
     * the one that is a day old. The dialog only appears once its picture has downloaded, hence
     * the wait.
     */
    private Dialog promptOnLaunchAfterADay() throws Exception {
        launch();
        aDayLater();
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void countsLaunchesAndWaitsADay() throws Exception {
        long before = System.currentTimeMillis();
        launch();
        assertEquals(1, prefs.getLong("launch_count", 0));
        long first = prefs.getLong("date_firstlaunch", 0);
        assertTrue(first >= before && first <= System.currentTimeMillis());
        launch();
        // Gives a prompt that would follow a download a full second to arrive, so the null check
        // below means none was coming.
        settle();
        assertEquals(2, prefs.getLong("launch_count", 0));
        // Later launches must not overwrite the first-launch date, or the day would never pass.
        assertEquals(first, prefs.getLong("date_firstlaunch", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateOpensTheStoreAndEndsThePrompts() throws Exception {
        Dialog dialog = promptOnLaunchAfterADay();
        assertEquals("Rate Redialer", shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.ifyouenjoy) + "\n" + app.getString(R.string.weneedyou),
                ((TextView) dialog.findViewById(R.id.textview_content)).getText().toString());
        ImageView picture = (ImageView) dialog.findViewById(R.id.imageview_apprater);
        // The picture host serves a 20 px wide rate picture, so this width proves the downloaded
        // picture is the one shown.
        assertEquals(20, picture.getDrawable().getIntrinsicWidth());
        dialog.findViewById(R.id.agree).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market link carries the app's own package name.
        assertEquals("market://details?id=timer.call.callback.redialer.redailer", store.getDataString());
        assertFalse(dialog.isShowing());
        assertPromptsEnded();
    }

    @Test
    public void declineEndsThePrompts() throws Exception {
        Dialog dialog = promptOnLaunchAfterADay();
        dialog.findViewById(R.id.disagree).performClick();
        assertFalse(dialog.isShowing());
        assertPromptsEnded();
    }

    private void assertPromptsEnded() throws Exception {
        assertTrue(prefs.getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        launch();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Without its picture the prompt must not show even after a day, and since nothing is stored,
     * a later launch prompts once the picture is back.
     */
    @Test
    public void missingPictureShowsNoDialogAndTriesAgain() throws Exception {
        File picture = new File(host.getRoot(), "images/exampleuser/dogweneedyoureview.png");
        assertTrue(picture.delete());
        launch();
        aDayLater();
        launch();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        picture("dogweneedyoureview", 20);
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
    }
}
