/*
 * Runs the whole start by hand against a real static file server: it launches Python's http.server
 * on a port the OS picks, reads that port from the server's first output line, sets up the phone
 * and starts the update screen. It prints each new state of the screen until the game is started
 * or the retry button appears, then starts the game activity from the screen's intent and lists
 * the game and python folders. The server process is destroyed in finally on every path.
 */
package com.alletix.game;

import android.content.Intent;
import android.widget.ProgressBar;

import com.alletix.game.stubs.AndroidKeyStoreStandIn;
import com.alletix.game.stubs.ShadowFeaturePackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (README): the launcher starts the update screen on a phone with Vulkan 1.0, 8 GB of
 * memory and free disk space, against the sample update in stubs/update served by Python's static
 * file server; it prints what the screen shows until the game starts, then what the game activity
 * unpacked. Run by the start command only; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeaturePackageManager.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; -u keeps output unbuffered so the start-up line
        // arrives at once.
        Process server = new ProcessBuilder("python3", "-u", "-m", "http.server", "--bind", "127.0.0.1",
                "--directory", "stubs/update", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // A null line, from a server that exited, becomes "null" and fails the match; a line
            // such as "... port 8000 ..." gives 8000.
            Matcher port = Pattern.compile("port (\\d+)").matcher(String.valueOf(line));
            if (!port.find()) {
                throw new IllegalStateException("the update server did not start: " + line);
            }
            String url = "http://127.0.0.1:" + port.group(1) + "/";
            System.out.println("update server: " + url + " (stubs/update)");
            Phone.setUp(8 * Phone.GB);
            AndroidKeyStoreStandIn.install();

            ActivityController<UpdateActivity> screen = Phone.launch(url);
            // A one-element array lets the lambda keep the last printed state.
            String[] shown = {""};
            Phone.await(() -> {
                ProgressBar bar = Phone.shown(screen.get(), ProgressBar.class).get(0);
                // The bar's progress divided by 10 gives a whole percent, so 734 prints as 73%; an
                // indeterminate bar adds nothing.
                String now = String.join(" | ", Phone.texts(screen.get())).replace("\n", " / ")
                        + (bar.isIndeterminate() ? "" : " | " + bar.getProgress() / 10 + "%");
                if (!now.equals(shown[0])) {
                    System.out.println("screen: " + now);
                    shown[0] = now;
                }
                // Stops waiting when the game is started or the retry button shows; if await gives
                // up after 30 s, the null check below reports it.
                return Phone.startedGame(screen.get()) != null || now.contains("重試");
            });
            Intent game = Phone.startedGame(screen.get());
            if (game == null) {
                System.out.println("the game did not start");
                return;
            }
            // The game activity is built from the intent the screen started, so it receives the
            // screen's extras.
            ActivityController<LongJuActivity> activity = Robolectric.buildActivity(LongJuActivity.class, game).setup();
            System.out.println("game activity running: " + LongJuActivity.isRunning());
            list(new File(Phone.app().getFilesDir(), "game"), "");
            list(new File(Phone.app().getFilesDir(), "python"), "");
            activity.pause().stop().destroy();
        } finally {
            server.destroy();
        }
    }

    /**
     * Prints the tree depth first with two spaces per level, files with their size and folders
     * with a slash, children sorted by path; listFiles gives null for a file, which ends the
     * recursion.
     */
    private static void list(File file, String indent) {
        System.out.println(indent + file.getName() + (file.isFile() ? " (" + file.length() + " bytes)" : "/"));
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                list(child, indent + "  ");
            }
        }
    }
}
