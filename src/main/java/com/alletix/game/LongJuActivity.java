/*
 * Prepares the process for an embedded Python game, hosts it in SDL's activity, and offers the
 * game static entry points for an overlay web page, Keystore-encrypted secrets and the
 * display-cutout insets. Before SDL starts, onCreate sets the environment and unpacks the Python
 * files, which are reused until the package's version code or update time changes. openWebPage()
 * raises sWebPageOpen and posts the page's construction to the UI thread. The overlay is torn down
 * by its close button, by Back, by a longju: link, by a lost render process or by onDestroy; all
 * but a replacing page also clear the flag.
 */
package com.alletix.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.libsdl.app.SDLActivity;

/**
 * The game's SDL activity.
 *
 * Python lives under filesDir/python: the stdlib zip and a lib-dynload made
 * of just the device's own ABI are unpacked from the APK once per app update.
 *
 * Web pages: openWebPage() opens a page as a fullscreen overlay WebView with
 * a header and a close button. A longju: link in the page closes it too.
 * Cookies are accepted and flushed when the page closes.
 */
public class LongJuActivity extends SDLActivity {
    private static final String TAG = "LongJu";

    /**
     * Volatile because the game reads it through isRunning() from threads other than the UI
     * thread; it is true only after super.onCreate() has returned and turns false first thing in
     * onDestroy().
     */
    private static volatile boolean sRunning;
    /**
     * Raised by openWebPage() before the page exists, so isWebPageOpen() is true at once; cleared
     * by closeWebPage() or when there is no layout to attach to, but not by removeWebPage(), so
     * replacing one page with another keeps it true.
     */
    private static volatile boolean sWebPageOpen;
    // Safe-area insets around the display cutouts, left-top-right-bottom in
    // pixels.
    private static volatile int[] sCutout = new int[4];

    /**
     * Non-null exactly while the overlay is attached; removeWebPage() and dispatchKeyEvent() test
     * it as "a page is shown", and mWebView is set and cleared with it.
     */
    private LinearLayout mWebFrame;
    private WebView mWebView;

    /** Whether the activity is between onCreate() and onDestroy(). */
    static boolean isRunning() {
        return sRunning;
    }

    /** The display cutouts' safe-area insets, left-top-right-bottom in pixels. */
    public static int[] getCutoutInsets() {
        // The insets listener always assigns a fresh array instead of writing into this one, so an
        // array a caller already holds never changes under it.
        return sCutout;
    }

    /**
     * Opens a web page as an overlay on the UI thread: loaded with GET if
     * postData is empty, else posted. Returns false if there is no live
     * activity.
     */
    public static boolean openWebPage(final String url, final String postData,
                                      final String title) {
        // mSingleton is the current SDL activity; if it is null or another class, nothing is
        // posted and sWebPageOpen is left alone.
        SDLActivity host = mSingleton;
        if (!(host instanceof LongJuActivity)) {
            return false;
        }
        sWebPageOpen = true;
        // The views can only be built on the UI thread, so the page appears some time after this
        // method returns true.
        host.runOnUiThread(() -> ((LongJuActivity) host).showWebPage(url, postData, title));
        return true;
    }

    public static boolean isWebPageOpen() {
        return sWebPageOpen;
    }

    // ----- encrypted secrets -----
    //
    // Values are encrypted with AES/GCM under a key of the Android Keystore
    // and stored as "base64(iv):base64(ciphertext)" in private preferences.
    // Neither the key alias nor the preferences file name are secret — the
    // keystore key is.
    private static final String SECRET_KEY_ALIAS = "longju_secret";
    private static final String SECRET_PREFERENCES = "secrets";

    // the keystore key, made on first use
    private static SecretKey secretKey() throws Exception {
        // AndroidKeyStore needs load(null) before use; the key never leaves the keystore, only a
        // handle to it is returned.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        java.security.Key key = store.getKey(SECRET_KEY_ALIAS, null);
        // Reusing the existing key keeps earlier stored values decryptable; a new key under the
        // same alias would leave them unreadable to loadSecret().
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key allows only AES-256 in GCM mode without padding, and the cipher picks the IV
        // itself on encryption, which is why saveSecret() reads it back with getIV().
        generator.init(new KeyGenParameterSpec.Builder(SECRET_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private static SharedPreferences secretPreferences() {
        // Null when no activity exists, which saveSecret(), loadSecret() and deleteSecret() each
        // treat as having nothing to work on.
        SDLActivity host = mSingleton;
        return host != null
                ? host.getSharedPreferences(SECRET_PREFERENCES, Context.MODE_PRIVATE)
                : null;
    }

    /**
     * Returns false when there is no activity or when any keystore, cipher or write step throws;
     * the exception is only logged.
     */
    public static boolean saveSecret(String key, byte[] value) {
        try {
            SharedPreferences prefs = secretPreferences();
            if (prefs == null) {
                return false;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] crypted = cipher.doFinal(value);
            // The stored string is the IV and ciphertext, each Base64 without line breaks, joined
            // by ':'; Base64 never contains ':', so loadSecret() can split at the first one.
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(crypted, Base64.NO_WRAP);
            // commit() writes synchronously and reports success, so the returned value tells
            // whether the secret really reached the preferences.
            return prefs.edit().putString(key, stored).commit();
        } catch (Exception exception) {
            Log.w(TAG, "saveSecret(" + key + "): " + exception);
            return false;
        }
    }

    /**
     * Returns null for a missing key, a value without ':', or any decoding or decryption failure,
     * for example when the keystore key was replaced or the stored text altered, since the GCM tag
     * check then fails.
     */
    public static byte[] loadSecret(String key) {
        try {
            SharedPreferences prefs = secretPreferences();
            String stored = prefs != null ? prefs.getString(key, null) : null;
            // A missing value gives sep = -1 and so takes the same null return as a malformed one.
            int sep = stored != null ? stored.indexOf(':') : -1;
            if (sep < 0) {
                return null;
            }
            byte[] iv = Base64.decode(stored.substring(0, sep), Base64.NO_WRAP);
            byte[] crypted = Base64.decode(stored.substring(sep + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV saved beside the ciphertext is given back to the cipher, with a 128-bit
            // authentication tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            return cipher.doFinal(crypted);
        } catch (Exception exception) {
            Log.w(TAG, "loadSecret(" + key + "): " + exception);
            return null;
        }
    }

    /**
     * Removes only the preferences entry; the keystore key stays for other secrets, and without an
     * activity nothing happens.
     */
    public static void deleteSecret(String key) {
        SharedPreferences prefs = secretPreferences();
        if (prefs != null) {
            prefs.edit().remove(key).commit();
        }
    }

    // runs on the UI thread
    private void showWebPage(String url, String postData, String title) {
        // Any page already shown is torn down first, so at most one overlay and one WebView exist
        // at a time.
        removeWebPage();
        // Without SDL's layout there is nothing to attach the page to; the flag is cleared so the
        // game does not wait for a page that never appears.
        if (mLayout == null) {
            sWebPageOpen = false;
            return;
        }
        // Pixel sizes below are dp times density; at density 2.75 the 44 dp header becomes
        // round(121.0) = 121 px and the close button round(176.0) = 176 px.
        float dp = getResources().getDisplayMetrics().density;

        // the page fills the screen inside the display cutouts: the frame takes
        // the insets as padding
        mWebFrame = new LinearLayout(this);
        mWebFrame.setOrientation(LinearLayout.VERTICAL);
        mWebFrame.setBackgroundColor(0xFF060C1A);
        mWebFrame.setClickable(true);   // swallow touches behind the overlay
        // The insets are read once when the page opens; a later change to sCutout does not re-pad
        // an open page.
        int[] cutout = sCutout;
        mWebFrame.setPadding(cutout[0], cutout[1], cutout[2], cutout[3]);

        // header: page title and close button
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(0xFF0B1730);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xFFF6D58B);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(Math.round(16 * dp), 0, 0, 0);
        // Width 0 with weight 1 gives the title all header width left after the fixed 64 dp close
        // button.
        header.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView closeView = new TextView(this);
        closeView.setText("✕");
        closeView.setTextColor(0xFFF6D58B);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        closeView.setGravity(Gravity.CENTER);
        closeView.setOnClickListener(view -> closeWebPage());
        header.addView(closeView, new LinearLayout.LayoutParams(
                Math.round(64 * dp), ViewGroup.LayoutParams.MATCH_PARENT));
        mWebFrame.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(44 * dp)));

        // page: JavaScript, DOM storage and cookies on
        mWebView = new WebView(this);
        mWebView.setBackgroundColor(0xFF060C1A);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Appends the app version so the server can tell the app's pages apart; with versionName
        // "1.2" the agent ends in " LongJuApp/1.2".
        settings.setUserAgentString(settings.getUserAgentString()
                + " LongJuApp/" + versionName());
        // CookieManager is process-wide, so these settings and the later flush() cover every
        // WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // False lets the WebView load http and https links itself; every other scheme is
                // handled by openOutside() and never loaded in the page.
                return openOutside(request.getUrl());
            }

            // the page's render process is gone: close the page instead of
            // letting the app die with it
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.w(TAG, "web page: its process is gone (crashed: "
                        + detail.didCrash() + ")");
                // Only the current page is closed; a callback from a WebView already replaced
                // leaves the new page alone.
                if (view == mWebView) {
                    closeWebPage();
                }
                return true;   // handled: the app stays alive
            }
        });
        // Height 0 with weight 1 lets the page fill the frame below the fixed-height header.
        mWebFrame.addView(mWebView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mLayout.addView(mWebFrame, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Focus moves to the page so keys and Back reach it instead of the game surface.
        mWebView.requestFocus();
        // postData must not be null; an empty string means a GET, anything else is sent as the
        // body of a POST in UTF-8, e.g. "a=1&b=2".
        if (postData.isEmpty()) {
            mWebView.loadUrl(url);
        } else {
            mWebView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * http and https links stay in the overlay; longju: links close the page;
     * anything else goes to another app, or if none takes it, to the link's
     * browser_fallback_url in the overlay.
     */
    private boolean openOutside(Uri uri) {
        // A link without a scheme becomes "", which matches none of the cases below and is offered
        // to other apps as a plain view intent.
        String scheme = uri.getScheme() == null ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) {
            return false;                       // the page's own, in the overlay
        }
        if (scheme.equals("longju")) {
            closeWebPage();                     // the page's close link
            return true;
        }
        // intent://...#Intent;...;end links are parsed into an intent
        Intent intent;
        try {
            if (scheme.equals("intent")) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);      // drop any explicit target the link names
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
        } catch (URISyntaxException exception) {
            Log.w(TAG, "web page: a broken link " + uri);
            return true;
        }
        // The browsable category limits the target to activities that accept links opened from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // The fallback is loaded only if it is an http or https address; any other fallback,
            // or none, leads to the toast.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (mWebView != null && fallback != null
                    && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                mWebView.loadUrl(fallback);
            } else {
                // Locale zh with country CN or SG gets the first message; every other locale gets
                // the second.
                Locale locale = Locale.getDefault();
                boolean chinese = locale.getLanguage().equals("zh")
                        && (locale.getCountry().equals("CN") || locale.getCountry().equals("SG"));
                String message = chinese
                        ? "手机上没有可以打开这个链接的 App"
                        : "手機上沒有可以打開這個連結的 App";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        // True for every non-web link, so the WebView never tries to load it itself, whether
        // another app took it or not.
        return true;
    }

    // removes the page and marks it closed for the game
    private void closeWebPage() {
        // Clears the flag after the overlay is gone, so a game polling isWebPageOpen() sees false
        // only once the page has been removed.
        removeWebPage();
        sWebPageOpen = false;
    }

    // removes the overlay without touching sWebPageOpen
    private void removeWebPage() {
        // Nothing is shown, so there is no WebView to destroy or cookies to flush.
        if (mWebFrame == null) {
            return;
        }
        if (mLayout != null) {
            mLayout.removeView(mWebFrame);
        }
        // The WebView is taken out of the layout before being destroyed and is never used again; a
        // new page creates a new one.
        mWebView.stopLoading();
        mWebView.destroy();
        mWebView = null;
        mWebFrame = null;
        CookieManager.getInstance().flush();    // keep the page's cookies
        if (mSurface != null) {
            mSurface.requestFocus();            // the game gets its keys back
        }
    }

    // Back inside the page: back in the page's history, else close the page
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up event of Back are consumed while a page is shown, but only the
        // up acts, so one press goes back or closes exactly once.
        if (mWebFrame != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    closeWebPage();
                }
            }
            return true;
        }
        // Without a page, keys follow SDL's own handling.
        return super.dispatchKeyEvent(event);
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
            // Any lookup failure gives "0", so the user agent always gets some version.
            return "0";
        }
    }

    // The environment and Python's files are prepared before
    // SDLActivity.onCreate() runs.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure here is logged and SDL still starts, so the game runs even without a prepared
        // Python.
        try {
            // TMPDIR in the app's cache directory, unless already set
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), false);
            // The "env" extra is honoured only in debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                setEnvironment(getIntent().getStringExtra("env"));
            }
            preparePython();
        } catch (Exception exception) {
            Log.e(TAG, "preparing Python failed", exception);
        }
        super.onCreate(savedInstanceState);
        sRunning = true;

        // measure the display cutouts as window insets; the game reads the
        // current values through getCutoutInsets()
        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            // Without a cutout all four insets are zero.
            DisplayCutout cutout = insets.getDisplayCutout();
            sCutout = cutout == null ? new int[4] : new int[]{
                    cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
            // The insets pass on unchanged, so the rest of the view tree still lays out with them.
            return view.onApplyWindowInsets(insets);
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared before the page closes and SDL's teardown, so isRunning() is already false while
        // the activity is going away.
        sRunning = false;
        // Also clears sWebPageOpen when no page is shown, so the game never sees a page open after
        // the activity is gone.
        closeWebPage();
        super.onDestroy();
        // once SDL's main has finished, the process ends with the activity
        if (mSDLMainFinished) {
            System.exit(0);
        }
    }

    // ----- debug environment --------

    /**
     * Applies "NAME=value,NAME=value" from the intent's "env" extra to this
     * debug app's environment, overwriting existing variables.
     */
    private static void setEnvironment(String env) throws Exception {
        if (env == null) {
            return;
        }
        for (String entry : env.split(",")) {
            int sep = entry.indexOf('=');
            // sep > 0 skips entries with no '=' or with an empty name; "A=1,B,X=a=b" sets A to
            // "1", skips B and sets X to "a=b". Names are trimmed, values kept as written, and a
            // value cannot contain ','.
            if (sep > 0) {
                String name = entry.substring(0, sep).trim();
                Os.setenv(name, entry.substring(sep + 1), true);
                Log.i(TAG, "environment: " + entry);
            }
        }
    }

    // ----- Python inventory under filesDir/python ----

    private static final String ASSET_ROOT = "python";

    @Override
    protected String[] getLibraries() {
        // SDL loads these native libraries in this order, so each one follows those it may link
        // against.
        return new String[]{"SDL3", "python3.14", "main"};
    }

    /**
     * Unpacks the Python inventory once per app update: python314.zip plus a
     * lib-dynload directory made of just the device's own ABI. The version
     * code and update time in python/.apk tell whether it is current.
     */
    private void preparePython() throws Exception {
        File pythonRoot = new File(getFilesDir(), "python");
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // The stamp joins the version code and the install update time, e.g. "42 123456789"; a
        // reinstall of the same version still changes the update time.
        String stamp = info.getLongVersionCode() + " " + info.lastUpdateTime;
        File timestamp = new File(pythonRoot, ".apk");
        // readText() returns "" on failure, which never equals a stamp since a stamp always holds
        // a space, so an unreadable stamp forces a fresh unpack.
        if (timestamp.exists() && stamp.equals(readText(timestamp))) {
            return;
        }
        // The old tree, stamp included, goes first; an unpack interrupted later leaves no stamp
        // and is redone on the next start.
        deleteTree(pythonRoot);
        if (!pythonRoot.mkdirs()) {
            throw new IOException("cannot make " + pythonRoot);
        }
        AssetManager assets = getAssets();

        // the standard library
        copyAsset(assets, ASSET_ROOT + "/python314.zip", new File(pythonRoot, "python314.zip"));

        // the device's own ABIs only, in order of preference
        String[] inventory = assets.list(ASSET_ROOT);
        String selected = null;
        // SUPPORTED_ABIS lists the device's ABIs in order of preference, so the first with a
        // lib-dynload-<abi> asset wins; with arm64-v8a before armeabi-v7a and both present,
        // arm64-v8a is chosen.
        for (String abi : Build.SUPPORTED_ABIS) {
            for (String item : inventory) {
                if (item.equals("lib-dynload-" + abi)) {
                    selected = item;
                    break;
                }
            }
            if (selected != null) {
                break;
            }
        }
        if (selected == null) {
            throw new IOException("no Python C modules for this device's ABIs");
        }
        File dynload = new File(pythonRoot, "lib-dynload");
        if (!dynload.mkdirs()) {
            throw new IOException("cannot make " + dynload);
        }
        // Each entry of the chosen directory is copied as one file straight into lib-dynload,
        // dropping the ABI from the path.
        for (String lib : assets.list(ASSET_ROOT + "/" + selected)) {
            copyAsset(assets, ASSET_ROOT + "/" + selected + "/" + lib, new File(dynload, lib));
        }
        // The stamp is written last, only after every copy has succeeded, so its presence means a
        // complete unpack.
        try (OutputStream output = new FileOutputStream(timestamp)) {
            output.write(stamp.getBytes("UTF-8"));
        }
        Log.i(TAG, "Python unpacked into " + pythonRoot + " (" + selected + ")");
    }

    private static void copyAsset(AssetManager assets, String source, File target) throws IOException {
        byte[] buffer = new byte[65536];
        try (InputStream input = assets.open(source);
             OutputStream output = new FileOutputStream(target)) {
            int size;
            // read() returns -1 at the end of the asset, ending the loop; each pass writes only
            // the bytes actually read.
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        }
    }

    private static String readText(File file) {
        try (InputStream input = new FileInputStream(file)) {
            // The buffer is sized to the file, so a short stamp file is read in full by this
            // single read.
            byte[] buffer = new byte[(int) file.length()];
            int length = input.read(buffer);
            return new String(buffer, 0, Math.max(length, 0), "UTF-8");
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * Children are deleted before their directory so the directory is empty when deleted; a
     * missing path gives null from listFiles() and is simply skipped, and failed deletions are
     * ignored.
     */
    private static void deleteTree(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        path.delete();
    }
}
