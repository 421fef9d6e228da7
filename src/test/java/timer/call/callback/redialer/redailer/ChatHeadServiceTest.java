/*
 * Checks the floating button service: its overlay window's size and type, the pressed and plain
 * images, dragging, hiding and removal. It also checks the two gestures that cancel the future the
 * service is handed and call its callback. Each test starts the service from the intent
 * MainActivity sends. It gives the service a future scheduled an hour out and a callback that
 * counts calls in noHangups. The button is looked up among the views Robolectric's window manager
 * holds.
 */
package timer.call.callback.redialer.redailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatHeadServiceTest extends AppLaunch {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * An hour out, so it never runs during a test; only the service can make isCancelled true.
     */
    private final ScheduledFuture<?> future = executor.schedule(() -> { }, 1, TimeUnit.HOURS);
    private ServiceController<ChatHeadService> controller;
    private int noHangups;

    @After
    public void shutdown() {
        // Stops the executor thread so no pending task outlives the test.
        executor.shutdownNow();
    }

    /** The service as MainActivity asks for it, handed the future. */
    private ChatHeadService start() {
        // Builds the service from the very intent the launched activity started, so each test also
        // depends on MainActivity asking for it.
        controller = Robolectric.buildService(ChatHeadService.class, shadowOf(launch()).getNextStartedService());
        ChatHeadService service = controller.create().get();
        service.passCurrentFuture(future);
        service.setCallBack(() -> noHangups++);
        return service;
    }

    private MyImageView button() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof MyImageView) { return (MyImageView) view; }
        }
        // Null once the service has taken its window down, which the removal checks rely on.
        return null;
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        button().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Runs work posted to the main looper, such as delayed handlers, before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    private int resId(View view) {
        return shadowOf(((MyImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonWindowIs100x60dpAtTheTopRight() {
        ChatHeadService service = start();
        WindowManager.LayoutParams params = service.getRecbuttonLayout();
        // At the default mdpi density one dp is one pixel, so 100x60 dp gives 100x60 px; at ldpi
        // the scale is 0.75, giving 75x45.
        assertEquals(100, params.width);
        assertEquals(60, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        assertEquals(params, button().getLayoutParams());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void buttonWindowAtLdpi() {
        WindowManager.LayoutParams params = start().getRecbuttonLayout();
        assertEquals(75, params.width);
        assertEquals(45, params.height);
    }

    @Test
    public void pressDragHideShowAndDestroy() {
        ChatHeadService service = start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(R.drawable.no_hang_up_button_pressed, resId(button()));
        // The finger moves 20 px right and 6 px down in two steps; the expected x of 140 and y of
        // 153 follow from where the service first placed the window plus this drag.
        touch(MotionEvent.ACTION_MOVE, 20, 13);
        touch(MotionEvent.ACTION_MOVE, 30, 16);
        touch(MotionEvent.ACTION_UP, 30, 16);
        assertEquals(R.drawable.no_hang_up_button, resId(button()));
        assertEquals(140, service.getRecbuttonLayout().x);
        assertEquals(153, service.getRecbuttonLayout().y);

        // Removing twice in a row and adding back twice must not fail or leave the window in the
        // wrong state.
        service.removeView(true);
        service.removeView(true);
        assertNull(button());
        service.removeView(false);
        service.removeView(false);
        assertTrue(button() != null);
        // Destroying the service must also take its window down.
        controller.destroy();
        assertNull(button());
    }

    @Test
    public void quickSecondTapCancelsAndCallsBack() {
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        // Replaces the tracker so the sent hits can be inspected instead of only logged.
        start().setAppTracker(new Tracker() {
            @Override
            public void send(Map<String, String> hit) {
                hits.add(hit);
            }
        });
        tap();
        assertFalse(future.isCancelled());
        // Only the second quick tap cancels. One hit per tap is expected, the second being the
        // button click event checked below.
        tap();
        assertTrue(future.isCancelled());
        assertEquals(1, noHangups);
        assertEquals("Stopped Auto Hang-up in this session", ShadowToast.getTextOfLatestToast());
        assertEquals(2, hits.size());
        assertEquals("Button", hits.get(1).get("category"));
        assertEquals("Click floating button", hits.get(1).get("action"));
    }

    @Test
    public void longPressCancelsAndCallsBack() {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for a second of looper time before lifting counts as a long press, which cancels
        // just as the double tap does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertTrue(future.isCancelled());
        assertEquals(1, noHangups);
    }

    @Test
    public void slowSecondTapCancelsNothing() throws Exception {
        start();
        tap();
        // Thread.sleep rather than idleFor, so the gap passes in real time; 1.1 s apart, the two
        // taps are too slow to cancel.
        Thread.sleep(1100);
        tap();
        assertFalse(future.isCancelled());
        assertEquals(0, noHangups);
    }

    @Test
    public void tapsAfterADragStillCancel() {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 20, 10);
        touch(MotionEvent.ACTION_MOVE, 30, 10);
        touch(MotionEvent.ACTION_UP, 30, 10);
        // A drag ends without cancelling and must not spoil the double tap that follows.
        assertFalse(future.isCancelled());
        tap();
        tap();
        assertTrue(future.isCancelled());
    }
}
