package com.alletix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the launcher and the phone for the tests and the start: a debuggable install, Vulkan 1.0
 * (answered by ShadowFeaturePackageManager), memory, free disk space, and an update server on
 * 127.0.0.1 that serves a folder as plain static files.
 */
final class Phone {
    static final long GB = 1L << 30;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp(long memory) {
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = 0x401000;
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(vulkan);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = memory;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        freeSpace(app().getFilesDir());
    }

    /** Gives the folder, and those under it, 4 GB of free space (in blocks of 4 KB). */
    static void freeSpace(File folder) {
        ShadowStatFs.registerStats(folder, 2_000_000, 1_000_000, 1_000_000);
    }

    /**
     * Starts the update screen as the launcher does, pointed at the given update server. It stops
     * short of visible(), which would run the UI thread's queue at once, so await() can run it.
     */
    static ActivityController<UpdateActivity> launch(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), UpdateActivity.class).putExtra("update_url", url);
        return Robolectric.buildActivity(UpdateActivity.class, intent).create().start().resume();
    }

    /**
     * Runs what the worker posts to the UI thread, one task at a time, until the condition holds
     * (at most 30 s).
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The game activity the screen started, or null. */
    static Intent startedGame(Activity screen) {
        Intent next = shadowOf(screen).peekNextStartedActivity();
        return next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(LongJuActivity.class.getName()) ? next : null;
    }

    /** The texts shown on the screen, buttons included, in order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Taps the shown view with this text. */
    static void tap(Activity activity, String text) {
        for (TextView view : shown(activity, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("not shown: " + text + " in " + texts(activity));
    }

    /** The shown views of this kind, in order; text views only with text. */
    static <T extends View> List<T> shown(Activity activity, Class<T> kind) {
        return shown(activity.getWindow().getDecorView(), kind, new ArrayList<>());
    }

    private static <T extends View> List<T> shown(View view, Class<T> kind, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (kind.isInstance(view) && !(view instanceof TextView && ((TextView) view).getText().length() == 0)) {
            found.add(kind.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), kind, found);
            }
        }
        return found;
    }

    /** Serves a folder as static files on 127.0.0.1 and records each request's path and Range. */
    static final class Server implements AutoCloseable {
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        Server(File root) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                requests.add(exchange.getRequestURI().getPath() + (range != null ? " " + range : ""));
                File file = new File(root, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), body);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
