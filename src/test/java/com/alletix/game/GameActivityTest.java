/*
 * Robolectric tests of LongJuActivity and the static calls the game makes into it: start-up
 * environment and Python unpacking, the in-game web page and its links, stored secrets, and
 * display cutout insets. Two shadows stand in for Os.setenv and WebView.postUrl and keep what they
 * were given in fields the tests read back. The helpers start the activity through its full setup,
 * open the page and drain the main looper before finding the shown WebView, and feed links
 * straight to the page's WebViewClient. State crosses tests through statics:
 * ShadowEnvironment.variables is cleared only by the test that reads it, and each test ends by
 * destroying the activity it started.
 */
package com.alletix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.system.Os;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alletix.game.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 8 to 12: the game activity and the statics the game calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameActivityTest.ShadowPostingWebView.class, GameActivityTest.ShadowEnvironment.class})
public class GameActivityTest {
    /** Records setenv, which is a no-op under Robolectric. */
    @Implements(Os.class)
    public static class ShadowEnvironment {
        /**
         * Static, so it spans every activity start in the JVM run; the start-up test clears it
         * first and reads it after each start.
         */
        static final Map<String, String> variables = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            // Honours setenv's overwrite flag: with overwrite false a name already set keeps its
            // value, so setenv("A", "1", false) then setenv("A", "2", false) leaves "1".
            if (overwrite || !variables.containsKey(name)) {
                variables.put(name, value);
            }
        }
    }

    /** Records postUrl, which Robolectric does not. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Both stay null until postUrl runs; a later call replaces both, so only the last POST is
         * kept.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    // setup() takes the activity through create, start, resume and visible; the intent may be
    // null, which start(null) uses for a launch with no extras.
    private static ActivityController<LongJuActivity> start(Intent intent) {
        return Robolectric.buildActivity(LongJuActivity.class, intent).setup();
    }

    // Asserts that the static open succeeds and sets the page flag at once, then runs the main
    // looper's queue before searching the view tree, so posted UI work has run when the first
    // shown WebView is returned.
    private static WebView open(LongJuActivity game, String postData) {
        assertTrue(LongJuActivity.openWebPage("https://example.com/news", postData, "公告"));
        assertTrue(LongJuActivity.isWebPageOpen());
        shadowOf(Looper.getMainLooper()).idle();
        return Phone.shown(game, WebView.class).get(0);
    }

    // A closed page needs both signals: the static flag false and no visible WebView left in the
    // window.
    private static void assertClosed(LongJuActivity game) {
        assertFalse(LongJuActivity.isWebPageOpen());
        assertTrue(Phone.shown(game, WebView.class).isEmpty());
    }

    private static boolean follow(WebView page, String link) {
        // The proxy answers every WebResourceRequest method with the parsed Uri, which fits getUrl
        // only, so the client under test is expected to read just the link.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, arguments) -> Uri.parse(link));
        // True means the client handled the link itself; false leaves the WebView to load it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request);
    }

    @Test
    public void startSetsTheEnvironmentAndUnpacksPythonOncePerAppUpdate() throws Exception {
        Map<String, String> environment = ShadowEnvironment.variables;
        environment.clear();
        // A debuggable install is set before the first start, and the env extra is applied; once
        // the flag is cleared below, the extra C=3 is not.
        Phone.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        // The env extra is comma-separated and each entry splits at its first '=', so A=1 sets A
        // to 1, X=a=b sets X to a=b, and B, with no '=', sets nothing.
        ActivityController<LongJuActivity> game = start(new Intent(Phone.app(), LongJuActivity.class)
                .putExtra("env", "A=1,B,X=a=b"));
        assertTrue(LongJuActivity.isRunning());
        // TMPDIR points at the app's cache folder.
        assertEquals(Phone.app().getCacheDir().getAbsolutePath(), environment.get("TMPDIR"));
        assertEquals("1", environment.get("A"));
        assertFalse(environment.containsKey("B"));
        assertEquals("a=b", environment.get("X"));
        File python = new File(Phone.app().getFilesDir(), "python");
        // The archive lands under files/python at its packaged length, and lib-dynload holds the
        // extracted placeholder.
        assertEquals(167, new File(python, "python314.zip").length());
        File module = new File(python, "lib-dynload/placeholder.txt");
        assertTrue(module.isFile());
        game.pause().stop().destroy();
        // Destroying the activity clears the running flag.
        assertFalse(LongJuActivity.isRunning());

        // The same version is not unpacked again; a new stamp (an app update) is.
        assertTrue(module.delete());
        Phone.app().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        game = start(new Intent(Phone.app(), LongJuActivity.class).putExtra("env", "C=3"));
        assertFalse(environment.containsKey("C"));
        // The deleted file stays gone: the stamp in python/.apk still matches, so this start
        // skipped the unpack.
        assertFalse(module.exists());
        game.pause().stop().destroy();
        // Overwrites the stamp with a value the installed app does not match, as an app update
        // would leave it; the next start, with a null intent, unpacks again and restores the file.
        Files.write(new File(python, ".apk").toPath(), "0 0".getBytes(StandardCharsets.UTF_8));
        start(null).pause().stop().destroy();
        assertTrue(module.isFile());
    }

    @Test
    public void webPageOpensWithGetOrPostAndClosesEveryWay() {
        // With no game activity running, opening a page fails and returns false.
        assertFalse(LongJuActivity.openWebPage("https://example.com/", "", "none"));
        ActivityController<LongJuActivity> controller = start(null);
        LongJuActivity game = controller.get();

        WebView page = open(game, "");
        // Empty post data loads the URL by GET; the title is shown as text and the user agent ends
        // with " LongJuApp/1.0".
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
        assertTrue(Phone.texts(game).contains("公告"));
        assertTrue(page.getSettings().getUserAgentString().endsWith(" LongJuApp/1.0"));
        Phone.tap(game, "✕");
        assertClosed(game);

        // Non-empty post data goes through postUrl as its UTF-8 bytes, here a=1&b=2.
        page = open(game, "a=1&b=2");
        ShadowPostingWebView posted = (ShadowPostingWebView) shadowOf(page);
        assertEquals("https://example.com/news", posted.postedUrl);
        assertEquals("a=1&b=2", new String(posted.postedData, StandardCharsets.UTF_8));
        shadowOf(page).setCanGoBack(true);
        // While the page can go back, the back key's down and up events together give exactly one
        // goBack and leave the page open; once it cannot, a lone ACTION_UP closes it.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(LongJuActivity.isWebPageOpen());
        shadowOf(page).setCanGoBack(false);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertClosed(game);

        page = open(game, "");
        // A renderer that reports a crash closes the page; rendererPriorityAtExit is filled in
        // only because the abstract class requires it.
        shadowOf(page).getWebViewClient().onRenderProcessGone(page, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        assertClosed(game);

        open(game, "");
        // Destroying the activity with a page still open clears the page flag.
        controller.pause().stop().destroy();
        assertFalse(LongJuActivity.isWebPageOpen());
    }

    @Test
    public void linksStayInThePageCloseItOrGoToAnotherApp() {
        ActivityController<LongJuActivity> controller = start(null);
        LongJuActivity game = controller.get();
        WebView page = open(game, "");
        // An https link stays in the page: the client returns false and the WebView loads it.
        assertFalse(follow(page, "https://example.com/next"));

        // A non-web scheme is handed to another app as ACTION_VIEW with CATEGORY_BROWSABLE and the
        // link unchanged.
        assertTrue(follow(page, "market://details?id=com.example"));
        Intent other = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("market://details?id=com.example", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here startActivity fails when no installed activity resolves the intent, so the
        // intent: links below find no app.
        shadowOf(Phone.app()).checkActivities(true);
        // With no app for the intent: link, its URL-decoded browser_fallback_url is loaded in the
        // page.
        assertTrue(follow(page, "intent://scan/#Intent;scheme=zxing;package=com.example;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end"));
        assertEquals("https://example.com/app", shadowOf(page).getLastLoadedUrl());
        // A file: fallback is not loaded; a toast says no app can open the link, and the page
        // stays open.
        assertTrue(follow(page, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=file%3A%2F%2F%2Fx;end"));
        assertEquals("手機上沒有可以打開這個連結的 App", ShadowToast.getTextOfLatestToast());
        assertTrue(LongJuActivity.isWebPageOpen());

        // The longju:close link closes the page.
        assertTrue(follow(page, "longju:close"));
        assertClosed(game);
        controller.pause().stop().destroy();
    }

    @Test
    public void secretsRoundTripUnderTheKeystoreKeyAndAlteredOnesGiveNull() {
        AndroidKeyStoreStandIn.install();
        ActivityController<LongJuActivity> controller = start(null);
        byte[] secret = "session-token".getBytes(StandardCharsets.UTF_8);
        assertTrue(LongJuActivity.saveSecret("token", secret));
        assertArrayEquals(secret, LongJuActivity.loadSecret("token"));
        // A name never saved reads back as null.
        assertNull(LongJuActivity.loadSecret("missing"));

        SharedPreferences preferences = Phone.app().getSharedPreferences("secrets", 0);
        String stored = preferences.getString("token", null);
        // The stored preference does not hold the secret's text.
        assertFalse(stored.contains("session"));
        // Alters the character three from the end, to B if it was A and to A otherwise, so the
        // stored text always changes; the load then gives null rather than other bytes.
        char last = stored.charAt(stored.length() - 3);
        preferences.edit().putString("token", stored.substring(0, stored.length() - 3)
                + (last == 'A' ? 'B' : 'A') + stored.substring(stored.length() - 2)).commit();
        assertNull(LongJuActivity.loadSecret("token"));

        assertTrue(LongJuActivity.saveSecret("token", secret));
        // After deleteSecret the name reads back as null.
        LongJuActivity.deleteSecret("token");
        assertNull(LongJuActivity.loadSecret("token"));
        controller.pause().stop().destroy();
    }

    @Test
    public void cutoutInsetsComeFromTheWindowAndPadALaterPage() {
        ActivityController<LongJuActivity> controller = start(null);
        View decor = controller.get().getWindow().getDecorView();
        // A cutout with insets left 10, top 20, right 30, bottom 40 reaches the activity through
        // the decor view, and getCutoutInsets returns them in that order.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(
                new DisplayCutout(Insets.of(10, 20, 30, 40), null, null, null, null)).build());
        assertArrayEquals(new int[]{10, 20, 30, 40}, LongJuActivity.getCutoutInsets());
        // A page opened afterwards is padded by the same insets on the frame that holds the
        // WebView.
        View frame = (View) open(controller.get(), "").getParent();
        assertArrayEquals(new int[]{10, 20, 30, 40}, new int[]{frame.getPaddingLeft(),
                frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()});

        // Insets with no cutout reset the values to four zeros.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertArrayEquals(new int[4], LongJuActivity.getCutoutInsets());
        controller.pause().stop().destroy();
    }
}
