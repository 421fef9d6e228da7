/*
 * Checks the general agreement dialog that MainActivity shows on launch. Back must not dismiss it.
 * Agreeing must be stored in the "generalagreement" preferences so the next launch shows no
 * dialog. Disagreeing must finish the activity and leave the next launch asking again.
 */
package timer.call.callback.redialer.redailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AgreementTest extends AppLaunch {

    @Test
    public void firstLaunchAsksAndBackDoesNotClose() {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("User General Agreement", shadowOf(dialog).getTitle());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // The floating button service is expected to start while the dialog is still open, so it
        // does not wait on the user's answer.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void agreeIsStored() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("generalagreement", 0).getBoolean("agreed", false));
        // Clears the recorded dialogs so that getLatestDialog after the next launch reports only
        // what that launch shows.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeFinishesAndAsksAgain() {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.disagree).performClick();
        assertFalse(dialog.isShowing());
        // Disagreeing closes the app rather than going on without consent.
        assertTrue(activity.isFinishing());
        ShadowDialog.reset();
        launch();
        // Disagreeing stores nothing, so a fresh launch must open the dialog again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
