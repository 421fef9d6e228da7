/*
 * The start: a stand-in for a phone, on Robolectric. It launches the app as a launcher does, with
 * the PictureHost stand-in serving the pictures, does the phone's part (it starts the service and
 * the activities that the app asks for, and runs the main looper while the downloads come in) and
 * prints what shows. The README's start command runs it; the test command does not.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashSet;
import java.util.Set;

import picturehost.PictureHost;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() throws Exception {
        PictureHost.install();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        Set<Object> shown = new HashSet<Object>();
        long end = System.currentTimeMillis() + Long.getLong("phone.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && shown.add(dialog)) {
                    System.out.println("dialog: " + shadowOf(dialog).getTitle());
                    describe(dialog.findViewById(android.R.id.content));
                }
            }
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                if (params.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT && shown.add(view)) {
                    System.out.println("floating button window over other apps: " + params.width + "x"
                            + params.height + " px, top right, x=" + params.x + " y=" + params.y);
                }
            }
            Intent intent;
            // Each intent builds and creates a new service instance here, unlike Android, which
            // hands a later start of a running service to that same instance's onStartCommand.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
                System.out.println("service started: " + intent.getComponent().getShortClassName());
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
            }
            Thread.sleep(50);
        }
    }

    private void open(Intent intent) throws Exception {
        // An intent without a component is only printed here, whereas Android would resolve it to
        // an app that handles it, such as a store for a market link.
        if (intent.getComponent() == null) {
            System.out.println("asks to open: " + intent.getData());
            return;
        }
        System.out.println("activity opens: " + intent.getComponent().getShortClassName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        describe(activity.findViewById(android.R.id.content));
    }

    private static void describe(View view) {
        if (view.getVisibility() != View.VISIBLE) { return; }
        if (view instanceof TextView) {
            System.out.println("    " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable picture = ((ImageView) view).getDrawable();
            System.out.println("    picture: " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight());
        } else if (view instanceof ViewPager) {
            System.out.println("    pages: " + ((ViewPager) view).getAdapter().getCount());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
