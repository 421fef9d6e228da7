/*
 * Checks the tutorial download and its viewer. MySingleton fetches the four tutorial pictures into
 * bitmapList and keeps them in link order, whatever order they arrive in. Once all four are in, it
 * opens SelfAdActivity and stores "hasreadtutorial", so later starts fetch nothing. The tests also
 * cover SelfAdActivity's paging and menu, and fetching a picture through the singleton's image
 * loader.
 */
package timer.call.callback.redialer.redailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class TutorialTest extends AppLaunch {

    private boolean tutorialRead() {
        return app.getSharedPreferences("keytutorial", 0).getBoolean("hasreadtutorial", false);
    }

    private long downloaded() {
        // Counts entries marked downloaded, which waitFor polls while the main looper runs.
        return MySingleton.getInstance(app).bitmapList.stream().filter(e -> e.downloaded).count();
    }

    /** Serves the four pictures in reverse link order, each once the one before it is in. */
    private Intent downloadInReverse() throws Exception {
        byte[][] pngs = new byte[TUTORIAL.length][];
        File[] pipes = new File[TUTORIAL.length];
        // Each picture is replaced by a named pipe made with mkfifo, which needs a Unix system.
        // Reading a pipe blocks until it is written, so the test decides when each answer arrives.
        for (int i = 0; i < TUTORIAL.length; i++) {
            pipes[i] = new File(host.getRoot(), "images/exampleuser/" + TUTORIAL[i] + ".png");
            pngs[i] = Files.readAllBytes(pipes[i].toPath());
            assertTrue(pipes[i].delete());
            assertEquals(0, new ProcessBuilder("mkfifo", pipes[i].getPath()).start().waitFor());
        }
        launch();
        // Writing from last to first makes arrival order the reverse of link order. Waiting for
        // counts 1, 2, 3 and 4 in turn lets exactly one picture in at a time.
        for (int i = TUTORIAL.length - 1; i >= 0; i--) {
            Files.write(pipes[i].toPath(), pngs[i]);
            final long count = TUTORIAL.length - i;
            waitFor(() -> downloaded() == count);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void downloadKeepsLinkOrderStoresTheFlagAndOpensTheTutorial() throws Exception {
        Intent tutorial = downloadInReverse();
        assertEquals(SelfAdActivity.class.getName(), tutorial.getComponent().getClassName());
        for (int i = 0; i < TUTORIAL.length; i++) {
            // The widths 11 to 14 were assigned in link order, so width 11 + i at index i proves
            // ordering by link, not by arrival.
            assertEquals(11 + i, MySingleton.getInstance(app).bitmapList.get(i).b.getWidth());
        }
        assertTrue(tutorialRead());

        // Clears the singleton as a new process would. With the flag stored, the new start must
        // download nothing and open nothing.
        ReflectionHelpers.setStaticField(MySingleton.class, "mInstance", null);
        launch();
        settle();
        assertTrue(MySingleton.getInstance(app).bitmapList.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMissingPictureOpensNothingAndTheNextStartFetchesAgain() throws Exception {
        assertTrue(new File(host.getRoot(), "images/exampleuser/howtoenter.png").delete());
        launch();
        // Three of four arrive. settle gives the missing one time to fail before checking that
        // nothing opened and no flag was stored.
        waitFor(() -> downloaded() == 3);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(tutorialRead());

        picture("howtoenter", 14);
        // With the picture back and a fresh singleton, the next start must fetch all four again
        // and open the tutorial.
        ReflectionHelpers.setStaticField(MySingleton.class, "mInstance", null);
        launch();
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null);
        assertTrue(tutorialRead());
    }

    @Test
    public void buttonsPageThroughAndStopAtBothEnds() throws Exception {
        ActivityController<SelfAdActivity> controller = Robolectric.buildActivity(SelfAdActivity.class, downloadInReverse()).setup();
        SelfAdActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Left on the first page stays at 0, and four rights from 0 stop at 3, the last of four
        // pages.
        activity.findViewById(R.id.left_button).performClick();
        assertEquals(0, pager.getCurrentItem());
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.right_button).performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        activity.findViewById(R.id.left_button).performClick();
        assertEquals(2, pager.getCurrentItem());

        // After recreation the pager must come back on page 2: the visible page's picture is 13 px
        // wide, the third in link order. Pages not marked visible add nothing to the sum.
        activity = controller.recreate().get();
        int shownWidth = 0;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page != null && page.getUserVisibleHint()) {
                shownWidth += ((BitmapDrawable) ((SelfAdActivity.MyFragment) page).imageView.getDrawable()).getBitmap().getWidth();
            }
        }
        assertEquals(13, shownWidth);

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(app.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle());
        // The settings item must be handled, returning true.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));

        // The middle button closes the tutorial.
        activity.findViewById(R.id.mid_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageLoaderLoadsThroughTheSharedQueue() throws Exception {
        final AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
        // This is one of the app's https addresses; PictureHost maps its path into the test
        // folder, whose rate picture is 20 px wide.
        MySingleton.getInstance(app).getImageLoader().get("https://picblaze.com/images/exampleuser/dogweneedyoureview.png",
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        loaded.set(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        waitFor(() -> loaded.get() != null);
        assertEquals(20, loaded.get().getWidth());
    }
}
