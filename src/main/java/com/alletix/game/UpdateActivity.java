/*
 * Runs before the game starts. It checks that the device supports Vulkan 1.0 and warns when memory
 * is low. It then fetches an update manifest on a worker thread and either installs a newer app
 * package through a PackageInstaller session or updates the game files and opens LongJuActivity.
 * The worker reports to the UI through Updater.Listener callbacks posted with runOnUiThread.
 * Before a download it blocks on confirmLock until the download button sets confirmed or the
 * updater is cancelled. Install results come back to onNewIntent as ACTION_INSTALLED intents, and
 * onDestroy cancels the current updater.
 */
package com.alletix.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

public class UpdateActivity extends Activity {
    private static final String TAG = "LongJu";
    private static final String ACTION_INSTALLED = "com.alletix.game.INSTALLED";

    // 總記憶體小於 5 GB 時先警告使用者。
    private static final long MIN_MEMORY = 5L * 1024 * 1024 * 1024;

    /**
     * Pairs the worker thread waiting in onConfirm with the download button's click handler, which
     * sets confirmed and calls notifyAll under this lock.
     */
    private final Object confirmLock = new Object();
    private TextView status, detail, notices;
    private ProgressBar progressBar;
    private Button download, retry, play;
    private Updater updater;
    private Thread worker;
    /**
     * Once set to true, confirmed is never cleared, so after the user agrees once, later onConfirm
     * calls return at once. simplified is true only for zh-CN and zh-SG locales and makes pick
     * return the simplified Chinese text.
     */
    private boolean confirmed, simplified;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The update screen is skipped when the game is already running, or when a debuggable
        // build is launched with the skip_update extra.
        if (LongJuActivity.isRunning() || (debuggable && getIntent().getBooleanExtra("skip_update", false)))
            startGame();
        else {
            Locale locale = Locale.getDefault();
            simplified = locale.getLanguage().equals("zh")
                    && (locale.getCountry().equals("CN") || locale.getCountry().equals("SG"));
            // makeLayout must run before checkPhone, because startUpdate and failed both change
            // the buttons it creates.
            makeLayout();
            hideSystemBars();
            checkPhone();
        }
    }

    /** 更新畫面是黑色的，也把系統的狀態列與導覽列一起藏起來。 */
    private void hideSystemBars() {
        // API 30 and later use WindowInsetsController. Older versions fall back to the
        // immersive-sticky system UI flags, under which a swipe shows the bars only for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }
    }

    @Override
    protected void onDestroy() {
        // updater is still null when the update never started, for example when Vulkan is missing.
        // Cancelling lets the wait loop in onConfirm exit, since that loop re-checks isCancelled
        // at least every 500 ms.
        if (updater != null)
            updater.cancel();
        super.onDestroy();
    }

    private String pick(String traditional, String simple) {
        return simplified ? simple : traditional;
    }

    private void makeLayout() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int margin = dp(24);
        column.setPadding(margin, margin, margin, margin);

        column.addView(text(getString(R.string.app_name), 28, Color.rgb(0xE8, 0xC5, 0x7A)));

        status = text("", 16, Color.WHITE);
        status.setPadding(0, dp(16), 0, dp(8));
        column.addView(status);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets show map a fraction from 0 to 1 onto whole steps, so 0.25 becomes
        // 250.
        progressBar.setMax(1000);
        column.addView(progressBar, new LinearLayout.LayoutParams(dp(480), LinearLayout.LayoutParams.WRAP_CONTENT));

        detail = text("", 13, Color.LTGRAY);
        column.addView(detail);

        notices = text("", 14, Color.rgb(0xD0, 0xD0, 0xD0));
        notices.setPadding(0, dp(16), 0, 0);
        column.addView(notices);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        download = new Button(this);
        download.setText(pick("開始下載", "开始下载"));
        download.setOnClickListener(view -> {
            // Hiding the button first keeps it from being pressed again, then notifyAll wakes the
            // worker blocked in onConfirm.
            download.setVisibility(View.GONE);
            synchronized (confirmLock) {
                confirmed = true;
                confirmLock.notifyAll();
            }
        });
        row.addView(download);

        retry = new Button(this);
        retry.setText(pick("重試", "重试"));
        retry.setOnClickListener(view -> startUpdate());
        row.addView(retry);

        play = new Button(this);
        play.setText(pick("直接進入遊戲", "直接进入游戏"));
        play.setOnClickListener(view -> startGame());
        row.addView(play);
        column.addView(row);

        // All three buttons start hidden; askToDownload and failed reveal them, and startUpdate
        // hides them again.
        download.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        play.setVisibility(View.GONE);

        frame.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(frame);
    }

    private TextView text(String content, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(content);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private int dp(int value) {
        // Converts density-independent pixels to whole pixels, truncating; at density 2.0, dp(24)
        // is 48 pixels.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void show(String message, double fraction) {
        status.setText(message);
        // A negative fraction switches the bar to indeterminate and leaves the stored progress as
        // it was.
        progressBar.setIndeterminate(fraction < 0);
        if (fraction >= 0)
            progressBar.setProgress((int)(fraction * 1000));
    }

    /** 沒有 Vulkan 就無法執行遊戲，直接告訴使用者原因；記憶體不足只先警告。 */
    private void checkPhone() {
        PackageManager manager = getPackageManager();
        // 0x400000 是 Vulkan 1.0
        boolean vulkan = manager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x400000);
        // The dialog cannot be dismissed, so its only button finishing the activity is the one way
        // out.
        if (!vulkan) {
            new AlertDialog.Builder(this)
                    .setMessage(pick("這支手機不支援 Vulkan，無法執行遊戲。",
                            "这支手机不支持 Vulkan，无法运行游戏。"))
                    .setCancelable(false)
                    .setPositiveButton(pick("結束", "结束"), (dialog, id) -> finish())
                    .show();
            return;
        }

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem 取不到（為 0）時無法判斷，直接放行。
        if (info.totalMem > 0 && info.totalMem < MIN_MEMORY) {
            new AlertDialog.Builder(this)
                    .setMessage(String.format(Locale.ROOT, pick(
                            "這支手機的記憶體是 %.1f GB。遊戲是為 6 GB 以上的手機做的，在這支手機上可能跑不順或中斷。",
                            "这支手机的内存是 %.1f GB。游戏是为 6 GB 以上的手机做的，在这支手机上可能运行不顺或中断。"),
                            info.totalMem / (1024.0 * 1024.0 * 1024.0)))
                    .setCancelable(false)
                    .setPositiveButton(pick("仍要進入", "仍要进入"), (dialog, id) -> startUpdate())
                    .setNegativeButton(pick("結束", "结束"), (dialog, id) -> finish())
                    .show();
            return;
        }
        // Reached only when Vulkan is present and memory is either unknown or at least MIN_MEMORY.
        startUpdate();
    }

    private void startUpdate() {
        download.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        play.setVisibility(View.GONE);

        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Only a debuggable build may redirect updates through the update_url extra; otherwise the
        // address comes from the string resource.
        String source = debug ? getIntent().getStringExtra("update_url") : null;
        String address = source != null ? source : getString(R.string.update_url);
        File directory = new File(getFilesDir(), "game");
        // A directory that can neither be found nor created is reported through failed before any
        // worker thread starts, which leaves the retry button as the next step.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            failed(new IOException("cannot make " + directory));
            return;
        }

        // Each start or retry builds a new Updater and stores it in the field, so onDestroy and
        // the wait loop in onConfirm both see the latest one.
        Updater updater = this.updater = new Updater(address, directory, getFilesDir(), simplified, new Updater.Listener() {
            @Override
            public void onProgress(String message, double fraction) {
                runOnUiThread(() -> {
                    if (!isDestroyed())
                        show(message, fraction);
                });
            }

            @Override
            public void onConfirm(long bytes) {
                synchronized (confirmLock) {
                    if (confirmed)
                        return;
                }
                runOnUiThread(() -> {
                    if (!isDestroyed())
                        askToDownload(bytes);
                });
                synchronized (confirmLock) {
                    // The loop re-checks its condition after every wake, and the 500 ms timeout
                    // lets it notice cancellation even when nothing notifies the lock.
                    while (!confirmed && !UpdateActivity.this.updater.isCancelled()) {
                        try {
                            confirmLock.wait(500);
                        } catch (InterruptedException cancelled) {
                            return;
                        }
                    }
                }
            }
        });

        // Does the network and file work off the UI thread, in order: manifest, then either the
        // app package or the game files.
        worker = new Thread(() -> {
            try {
                // The manifest's notices are joined one per line into the notices view.
                Updater.Manifest manifest = updater.fetchManifest();
                runOnUiThread(() -> {
                    if (!isDestroyed())
                        notices.setText(String.join("\n", manifest.notices));
                });

                // An app update takes priority over file updates. The return keeps the game from
                // starting while the install is pending. The package is copied on this thread.
                if (manifest.app != null && manifest.appVersion > versionCode()) {
                    File apk = updater.downloadApp();
                    if (!isDestroyed())
                        install(apk);
                    return;
                }

                // The game starts only after updateFiles returns without throwing.
                updater.updateFiles();
                runOnUiThread(() -> {
                    if (!isDestroyed())
                        startGame();
                });
            } catch (Updater.CancelledException cancelled) {
                Log.i(TAG, "update stopped");
            } catch (Exception problem) {
                Log.e(TAG, "update failed", problem);
                // Any other failure, including install's rethrown errors, reaches failed on the UI
                // thread.
                runOnUiThread(() -> {
                    if (!isDestroyed())
                        failed(problem);
                });
            }
        }, "LongJuUpdate");
        worker.start();
    }

    private void askToDownload(long bytes) {
        // A fraction of 0 resets the bar to empty and determinate, and the size is formatted for
        // the current locale, for example 1.2 GB.
        show(String.format(pick(
                "需要下載 %s 的遊戲資料，建議連上 Wi-Fi 再開始。",
                "需要下载 %s 的游戏资料，建议连接 Wi-Fi 再开始。"),
                Formatter.formatShortFileSize(this, bytes)), 0);
        download.setVisibility(View.VISIBLE);
    }

    private void failed(Exception problem) {
        download.setVisibility(View.GONE);
        // 連線類錯誤顯示固定的提示，其他錯誤直接顯示錯誤訊息。
        boolean noNetwork = problem instanceof UnknownHostException
                || problem instanceof ConnectException
                || problem instanceof SocketTimeoutException
                || problem instanceof SSLException;
        // Connection-type failures show a fixed hint plus the exception text in detail; other
        // failures show their message and clear detail.
        show(noNetwork
                ? pick("連不上更新伺服器，請確認網路後再試一次。",
                        "连不上更新服务器，请确认网络后再试一次。")
                : pick("更新失敗：", "更新失败：") + problem.getMessage(), 0);
        detail.setText(noNetwork ? problem.toString() : "");
        retry.setVisibility(View.VISIBLE);
        // The play button appears only when game/.longju_base exists, so the user can still enter
        // with files already on the device.
        play.setVisibility(new File(getFilesDir(), "game/.longju_base").exists() ? View.VISIBLE : View.GONE);
    }

    private long versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException unexpected) {
            // With 0 as the fallback, any positive appVersion in the manifest counts as newer.
            return 0;
        }
    }

    private void startGame() {
        Intent intent = new Intent(this, LongJuActivity.class);
        // Forwards this activity's extras, such as skip_update, to the game, and finish removes
        // the update screen from the back stack.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    /** 用 PackageInstaller 的 session 安裝下載好的 APK，結果會以 ACTION_INSTALLED 回到這裡。 */
    private void install(File apk) {
        // Runs on the worker thread, so the status change is posted to the UI thread. The bar is
        // set full while the system asks the user to confirm.
        runOnUiThread(() -> show(pick("請按「更新」安裝新版本", "请按“更新”安装新版本"), 1));
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("longju.apk", 0, apk.length())) {
                    byte[] chunk = new byte[65536];
                    // Copies the package into the session in 64 KiB chunks, and fsync makes sure
                    // the bytes are written before commit.
                    for (int read; (read = input.read(chunk)) > 0; )
                        output.write(chunk, 0, read);
                    session.fsync(output);
                }
                Intent redirect = new Intent(this, UpdateActivity.class).setAction(ACTION_INSTALLED);
                // FLAG_MUTABLE lets the system add the status extras that onNewIntent reads to
                // this PendingIntent.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                // The result is delivered to UpdateActivity with ACTION_INSTALLED, which
                // onNewIntent handles.
                session.commit(PendingIntent.getActivity(this, 0, redirect, flags).getIntentSender());
            } catch (IOException | RuntimeException problem) {
                // A session left open stays in the system, and each retry would add another.
                installer.abandonSession(id);
                // Rethrowing after the session is abandoned passes the error to the outer handler,
                // which reports it through failed.
                throw problem;
            }
        } catch (IOException | RuntimeException problem) {
            Log.e(TAG, "install failed", problem);
            runOnUiThread(() -> {
                if (!isDestroyed())
                    failed(problem);
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!ACTION_INSTALLED.equals(intent.getAction()))
            return;
        // A result with no status extra is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The system needs the user to confirm, so the intent it supplies is launched. On success
        // nothing is done here, because installing this package replaces the running app.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent extra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // With no confirmation intent supplied, nothing is launched and the screen stays as it
            // is.
            if (extra != null)
                startActivity(extra);
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // When the system gives no status message, the numeric status code is shown instead.
            failed(new IOException(pick("新版本沒有安裝：", "新版本没有安装：")
                    + (message == null ? status : message)));
        }
    }
}
