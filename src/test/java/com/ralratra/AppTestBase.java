package com.ralratra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.ralratra.helper.AppSession;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.main.MainActivity;
import com.ralratra.provider.FragmentTitleProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;
import com.ralratra.provider.web.DownloadStateProvider;
import com.ralratra.provider.web.UploadStateProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: MainActivity (through App) under Robolectric, against the
 * back-end stand-in on loopback, which the "ralratra.server" setting points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("ralratra.server", "http://127.0.0.1:" + server.getPort());
    }

    /** Drops the app's singletons, as the end of a session does, since the JVM outlives the app. */
    @After
    public void closeApp() throws Exception {
        idle();
        // The session's background work ends first, so none of it reaches the next test's app.
        Object session = org.robolectric.util.ReflectionHelpers.getStaticField(AppSession.class, "instance");
        if (session != null) {
            ((java.util.concurrent.ExecutorService) org.robolectric.util.ReflectionHelpers.getField(session,
                    "executorService")).submit(() -> { }).get(15, java.util.concurrent.TimeUnit.SECONDS);
        }
        CloseManager.getInstance().manage();
        for (Class<?> singleton : new Class<?>[] {AppSession.class, ConnectionAvailabilityProvider.class,
                DownloadStateProvider.class, UploadStateProvider.class, FragmentTitleProvider.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The support library's broadcast manager is a JVM-wide singleton: drop the receivers of this app.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    protected MainActivity start() {
        readAnImageOnTheMainThread();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * The host's native graphics look up the Java classes they use on their first file read and draw,
     * and that lookup aborts the JVM when it first runs on the app's background threads: a read and a
     * draw (as markers are drawn) are made here first.
     */
    private static void readAnImageOnTheMainThread() {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "host-check.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColorFilter(new android.graphics.LightingColorFilter(0xFF0000FF, 1));
        new android.graphics.Canvas(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
                .drawBitmap(BitmapFactory.decodeFile(image.getPath()), 0, 0, paint);
        image.delete();
    }

    /** Registers a user on the server as sign-up does, then begins the app session as sign-in does. */
    protected int startSignedIn(String email) throws Exception {
        JSONObject reply = register(email, "secret1", "Ann");
        start();
        AppSession.getInstance(activity).begin(email, reply.getInt("a_u_i"), reply.getString("a_t"), activity);
        waitUntil("main screen", () -> "main".equals(topTag()));
        return reply.getInt("a_u_i");
    }

    /** register_user.php through the app's own request code; the reply holds a_u_i and a_t. */
    protected static JSONObject register(String email, String password, String name) {
        return request("register_user.php", "POST", "u_n", name, "u_g", "1", "u_b_d", "1990-05-17",
                "u_l", email, "u_p", password, "c_u_t", "" + System.currentTimeMillis() / 1000);
    }

    protected static JSONObject request(String script, String method, String... keysAndValues) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.add(new Pair<>(keysAndValues[i], keysAndValues[i + 1]));
        }
        return new HttpRequestHelper().makeHttpRequest(script, method, parameters);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on, so delayed posts (toasts, dismissals) take place. */
    protected static void later(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Idles the main thread until the condition holds, while loaders and requests run in the background. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected String topTag() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        return count == 0 ? null : fragmentManager.getBackStackEntryAt(count - 1).getName();
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentByTag(topTag());
    }

    protected <T extends View> T view(int id) {
        T found = activity.findViewById(id);
        if (found == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        return found;
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Clicks as a person would, a while after the last click (screens ignore quick double taps). */
    protected void click(int id) {
        later(1100);
        view(id).performClick();
        idle();
    }
}
