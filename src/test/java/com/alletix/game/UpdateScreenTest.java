/*
 * Drives UpdateActivity, and through it Updater, against Phone.Server serving either a temporary
 * folder or the sample update in stubs/update. The helpers publish a file under files/ and return
 * its manifest line, then write the lines as manifest.txt; the server's request log shows which
 * paths the update fetched and in what order. Cases cover the skip gate, the Vulkan and memory
 * checks, a full install and a rerun, the prompt before a large download, failures with retry, an
 * app update through the package installer, and which locales get simplified text.
 */
package com.alletix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.ProgressBar;

import com.alletix.game.stubs.ShadowFeaturePackageManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 7: the update screen, through Updater, against an update served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeaturePackageManager.class)
public class UpdateScreenTest {
    /**
     * Each test gets a fresh, empty root that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lower-case hex, two digits per byte, 64 in all; & 0xff turns a negative byte such as -1 into
     * 255, printed ff.
     */
    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Publishes a file under files/ and gives its manifest line. */
    static String file(File root, String name, byte[] data) throws Exception {
        // mkdirs creates nested folders for names such as data/story.txt.
        File out = new File(root, "files/" + name);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), data);
        // The line reads file, hash, byte count, name; seven bytes named data.txt give "file <64
        // hex digits> 7 data.txt".
        return "file " + sha256(data) + " " + data.length + " " + name;
    }

    static void manifest(File root, String... lines) throws IOException {
        // Lines are joined by newlines with none after the last.
        Files.write(new File(root, "manifest.txt").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void gateGoesStraightToTheGameWithTheExtras() {
        // On a debuggable install, skip_update makes the screen start the game during create,
        // carrying the extras, and finish.
        Phone.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(Phone.app(), UpdateActivity.class).putExtra("skip_update", true).putExtra("env", "A=1");
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, intent).create().get();
        assertEquals("A=1", Phone.startedGame(screen).getStringExtra("env"));
        assertTrue(screen.isFinishing());

        Phone.app().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // With the flag cleared and a game activity already created, the screen still forwards to
        // the game, passing skip_update on, and finishes.
        ActivityController<LongJuActivity> game = Robolectric.buildActivity(LongJuActivity.class).create();
        screen = Robolectric.buildActivity(UpdateActivity.class, intent).create().get();
        assertTrue(Phone.startedGame(screen).getBooleanExtra("skip_update", false));
        assertTrue(screen.isFinishing());
        game.destroy();
    }

    @Test
    public void phoneWithoutVulkanCanOnlyQuitAndLowMemoryWarnsFirst() throws Exception {
        try (Phone.Server server = new Phone.Server(folder.getRoot())) {
            Phone.setUp(4 * Phone.GB);
            // Drops the features setUp added, so Vulkan is missing.
            shadowOf(Phone.app().getPackageManager()).clearSystemAvailableFeatures();
            UpdateActivity screen = Phone.launch(server.url()).get();
            AlertDialog dialog = latestDialog();
            assertEquals("這支手機不支援 Vulkan，無法執行遊戲。", shadowOf(dialog).getMessage().toString());
            // Without Vulkan the only button left is the positive one, which quits.
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Phone.await(screen::isFinishing));

            // setUp again restores Vulkan; 4 GB of memory brings a warning whose message begins
            // with the size to one decimal.
            Phone.setUp(4 * Phone.GB);
            screen = Phone.launch(server.url()).get();
            dialog = latestDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("這支手機的記憶體是 4.0 GB。"));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(Phone.await(screen::isFinishing));
            // Quitting from the warning made no request at all.
            assertTrue(server.requests.isEmpty());

            screen = Phone.launch(server.url()).get();
            // Going on from the warning starts the update, which fetches the manifest.
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Phone.await(() -> server.requests.contains("/manifest.txt")));
        }
    }

    @Test
    public void updateInstallsTheBaseAndChangedFilesThenStartsTheGame() throws Exception {
        Phone.setUp(8 * Phone.GB);
        File sample = new File("stubs/update");
        try (Phone.Server server = new Phone.Server(sample)) {
            UpdateActivity screen = Phone.launch(server.url()).get();
            assertTrue(Phone.await(() -> Phone.startedGame(screen) != null));
            List<String> texts = Phone.texts(screen);
            assertTrue(texts.toString(), texts.contains("歡迎來到範例更新。\n1.0.1：修正第一章的錯字。"));
            assertTrue(texts.contains("更新完成"));
            // The bar stands at 1000 once the update completes.
            assertEquals(1000, Phone.shown(screen, ProgressBar.class).get(0).getProgress());
            // game.py is never fetched alone yet matches files/game.py, so it arrives through
            // base.zip; the server logs the decoded path, space included.
            assertEquals(List.of("/manifest.txt", "/base.zip", "/files/data/story.txt", "/files/read me.txt"),
                    server.requests);
            File game = new File(Phone.app().getFilesDir(), "game");
            for (String name : new String[]{"game.py", "data/story.txt", "read me.txt"}) {
                assertArrayEquals(Files.readAllBytes(new File(sample, "files/" + name).toPath()),
                        Files.readAllBytes(new File(game, name).toPath()));
            }
            // A .longju_base marker is left in the game folder once the base is installed.
            assertTrue(new File(game, ".longju_base").isFile());

            server.requests.clear();
            // That queue is shared, so taking the earlier game intent off it keeps
            // startedGame(again) from seeing the first run's start.
            shadowOf(screen).getNextStartedActivity();  // the started activities are the app's, not the screen's
            UpdateActivity again = Phone.launch(server.url()).get();
            assertTrue(Phone.await(() -> Phone.startedGame(again) != null));
            // With everything installed, the second run only reads the manifest.
            assertEquals(List.of("/manifest.txt"), server.requests);
        }
    }

    @Test
    public void largeDownloadWaitsForTheButton() throws Exception {
        Phone.setUp(8 * Phone.GB);
        File root = folder.getRoot();
        // A file of exactly ASK_FROM bytes already brings the prompt, so the threshold is
        // inclusive.
        manifest(root, file(root, "big.bin", new byte[(int) Updater.ASK_FROM]));
        try (Phone.Server server = new Phone.Server(root)) {
            UpdateActivity screen = Phone.launch(server.url()).get();
            assertTrue(Phone.await(() -> Phone.texts(screen).contains("開始下載")));
            assertTrue(Phone.texts(screen).toString(), Phone.texts(screen).contains("需要下載 52 MB 的遊戲資料，建議連上 Wi-Fi 再開始。"));
            // The 600 ms wait shows that no download starts until the button is tapped.
            Thread.sleep(600);
            assertEquals(List.of("/manifest.txt"), server.requests);
            Phone.tap(screen, "開始下載");
            assertTrue(Phone.await(() -> Phone.startedGame(screen) != null));
            // After the tap the file is installed at its full length.
            assertEquals(Updater.ASK_FROM, new File(Phone.app().getFilesDir(), "game/big.bin").length());
        }
    }

    @Test
    public void failuresShowTheirMessageAndRetryRunsAgain() throws Exception {
        Phone.setUp(8 * Phone.GB);
        int closed;
        // Binds a free port and closes it again, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        UpdateActivity offline = Phone.launch("http://127.0.0.1:" + closed + "/").get();
        assertTrue(Phone.await(() -> Phone.texts(offline).contains("重試")));
        List<String> texts = Phone.texts(offline);
        assertTrue(texts.contains("連不上更新伺服器，請確認網路後再試一次。"));
        // The third text shown is the exception, and a connection failure offers no way into the
        // game.
        assertTrue(texts.toString(), texts.get(2).startsWith("java.net.ConnectException"));
        assertFalse(texts.contains("直接進入遊戲"));

        File root = folder.getRoot();
        // A manifest line the updater rejects fails the whole update, with the line quoted in the
        // message.
        manifest(root, "file 00 1 ../escape");
        try (Phone.Server server = new Phone.Server(root)) {
            UpdateActivity screen = Phone.launch(server.url()).get();
            assertTrue(Phone.await(() -> Phone.texts(screen).contains("重試")));
            assertTrue(Phone.texts(screen).contains("更新失敗：bad manifest line: file 00 1 ../escape"));
            assertFalse(Phone.texts(screen).contains("直接進入遊戲"));
            // With the manifest made valid, retry in the same screen runs the update again through
            // to the game.
            manifest(root, file(root, "game.py", "print()".getBytes(StandardCharsets.UTF_8)));
            Phone.tap(screen, "重試");
            assertTrue(Phone.await(() -> Phone.startedGame(screen) != null));

            byte[] wrong = "changed".getBytes(StandardCharsets.UTF_8);
            // "changed" is 7 bytes, so the byte count matches and only the hash, that of seven
            // zero bytes, differs; the file is refused after download.
            manifest(root, file(root, "data.txt", wrong).replace(sha256(wrong), sha256(new byte[7])));
            UpdateActivity broken = Phone.launch(server.url()).get();
            assertTrue(Phone.await(() -> Phone.texts(broken).contains("重試")));
            assertTrue(Phone.texts(broken).contains("更新失敗：data.txt: the downloaded file is not the one in the manifest"));
            // This failure, after the retry above installed game.py, offers entering the game
            // directly.
            assertTrue(Phone.texts(broken).contains("直接進入遊戲"));
        }
    }

    @Test
    public void appUpdateGoesToThePackageInstallerAndItsAnswerComesBack() throws Exception {
        Phone.setUp(8 * Phone.GB);
        File root = folder.getRoot();
        byte[] apk = "the next app".getBytes(StandardCharsets.UTF_8);
        // The package sits at the root, not under files/, and its name has a space; the app line
        // reads app, version 2, hash, byte count, name, ahead of an ordinary file line.
        Files.write(new File(root, "longju 2.apk").toPath(), apk);
        manifest(root, "app 2 " + sha256(apk) + " " + apk.length + " longju 2.apk",
                file(root, "game.py", "print()".getBytes(StandardCharsets.UTF_8)));
        try (Phone.Server server = new Phone.Server(root)) {
            ActivityController<UpdateActivity> controller = Phone.launch(server.url());
            UpdateActivity screen = controller.get();
            // The package goes into the session off the UI thread: its queue does not run here.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                    && shadowOf(screen).peekNextStartedActivity() == null; )
                Thread.sleep(10);
            // Polling with sleeps instead of Phone.await leaves the UI queue unrun; the first
            // started intent carries the INSTALLED action.
            Intent answer = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.alletix.game.INSTALLED", answer.getAction());
            // Only the manifest and the package are fetched; game.py is not fetched in this run.
            assertEquals(List.of("/manifest.txt", "/longju 2.apk"), server.requests);
            // The downloaded package is kept under files/apk with its own name.
            assertArrayEquals(apk, Files.readAllBytes(new File(Phone.app().getFilesDir(), "apk/longju 2.apk").toPath()));

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // The installer's answers come back as new intents to the screen: pending user action
            // starts the confirm intent it carries.
            controller.newIntent(new Intent(answer).putExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
            assertEquals(confirm.getAction(), shadowOf(screen).getNextStartedActivity().getAction());
            // A failure shows its status message with retry, and the game is not started.
            controller.newIntent(new Intent(answer).putExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
            assertTrue(Phone.texts(screen).contains("更新失敗：新版本沒有安裝：no space"));
            assertTrue(Phone.texts(screen).contains("重試"));
            assertTrue(Phone.startedGame(screen) == null);
        }
    }

    @Test
    public void onlyZhCnAndZhSgGetSimplifiedText() {
        // The default locale is JVM-wide, so it is restored in finally.
        Locale before = Locale.getDefault();
        String simplified = "这支手机不支持 Vulkan，无法运行游戏。";
        String traditional = "這支手機不支援 Vulkan，無法執行遊戲。";
        // Only zh-CN and zh-SG get simplified text; zh-TW and en-US both get traditional.
        String[][] cases = {{"zh-CN", simplified}, {"zh-SG", simplified}, {"zh-TW", traditional},
                {"en-US", traditional}};
        try {
            for (String[] language : cases) {
                Locale.setDefault(Locale.forLanguageTag(language[0]));
                // Each launch shows the Vulkan message, whose script tells which text set was
                // chosen.
                UpdateActivity screen = Phone.launch("http://127.0.0.1:9/").get();
                assertEquals(language[0], language[1], shadowOf(latestDialog()).getMessage().toString());
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
