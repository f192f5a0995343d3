package org.sytavik.wbpalmstar;

import android.app.ActivityGroup;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/** The host's part for the tests and the example: the stub server, the engine window, waiting. */
public final class StubHost {
    private static Process server;

    /** Starts stubs/server on the port of the appstore_host setting unless it already answers. */
    public static synchronized void startServer() throws Exception {
        // The setting must carry an explicit port, because URL.getPort gives -1 otherwise.
        URL host = new URL(RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getResources().getIdentifier("appstore_host", "string",
                        RuntimeEnvironment.getApplication().getPackageName())));
        // A server still running from an earlier test is reused.
        if (answers(host)) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/server/store_server.py", String.valueOf(host.getPort()))
                .inheritIO().start();
        final Process started = server;
        // Kills the server when the JVM exits, even if stopServer is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Waits up to 100 × 100 ms = 10 s. If the server still does not answer, the tests'
        // requests fail instead.
        for (int i = 0; i < 100 && !answers(host); i++) {
            Thread.sleep(100);
        }
    }

    public static synchronized void stopServer() throws Exception {
        // Only for a server this process started; server is null otherwise.
        server.destroy();
        server.waitFor();
        server = null;
    }

    private static boolean answers(URL host) {
        // Any failure to connect counts as not answering. The socket is closed at once.
        try (Socket socket = new Socket(host.getHost(), host.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The engine window on a device with a storage card: an ActivityGroup, with EUExUtil initialised on it. */
    public static ActivityGroup engineWindow() throws Exception {
        // Under SDK 35 LocalActivityManager fails on the sdk-sandbox flags without a system context.
        Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Field field = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        // Every flag method answers false.
        field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return false;
                    }
                }));
        // Set before the window is built, so everything created on it sees a mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityGroup window = Robolectric.buildActivity(ActivityGroup.class).setup().get();
        EUExUtil.init(window);
        return window;
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 60 s.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs posted main-thread work, such as AsyncTask results, before each check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The lists and grids under the view. */
    public static List<AdapterView<?>> adapterViews(View view) {
        List<AdapterView<?>> found = new ArrayList<AdapterView<?>>();
        // Only views with an adapter count, collected depth-first.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            found.add((AdapterView<?>) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(adapterViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** What the list or grid shows: one text per row. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** What each list or grid under the view shows. */
    public static List<List<String>> lists(View view) {
        List<List<String>> lists = new ArrayList<List<String>>();
        for (AdapterView<?> list : adapterViews(view)) {
            lists.add(rows(list));
        }
        return lists;
    }

    /** The texts shown in the view, joined by spaces. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<String>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(text(((ViewGroup) view).getChildAt(i)));
        }
        // Empty children still add separators, and trim clears only the ends.
        return String.join(" ", texts).trim();
    }
}
