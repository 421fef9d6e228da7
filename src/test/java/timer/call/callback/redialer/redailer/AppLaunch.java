package timer.call.callback.redialer.redailer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import picturehost.PictureHost;

/**
 * Launches MainActivity as a new process of the app would, with the picture host serving a
 * folder of its own: the tutorial's four pictures are 11 to 14 px wide, in link order, and the
 * rate prompt's is 20 px wide.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppLaunch {
    static final String[] TUTORIAL = {"startautocalling", "stopautocalling", "preventautohangup", "howtoenter"};

    @Rule
    public TemporaryFolder host = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        System.setProperty(PictureHost.DIR, host.getRoot().getPath());
        PictureHost.install();
        for (int i = 0; i < TUTORIAL.length; i++) {
            picture(TUTORIAL[i], 11 + i);
        }
        picture("dogweneedyoureview", 20);
        ReflectionHelpers.setStaticField(MySingleton.class, "mInstance", null);
    }

    File picture(String name, int width) throws Exception {
        File file = new File(host.getRoot(), "images/exampleuser/" + name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper while the answers come in, for five seconds at the most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper for a second, long enough for the picture host to answer. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
