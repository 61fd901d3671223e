/*
 * Brings a local game directory up to date with a server by fetching and parsing a text manifest,
 * optionally downloading an app package, unpacking a base zip on first run, then hashing local
 * files and downloading only those whose SHA-256 differs. fetchManifest must run first, since
 * downloadApp, updateFiles and installZip all read the manifest field it sets. File hashes are
 * cached in a tab-separated file in the work dir, keyed by relative path and reused while size and
 * modification time match. Downloads land in a temporary file, are checked by size and hash, then
 * renamed over the target. A volatile cancel flag, checked in the check, download and unpack
 * loops, aborts work by throwing CancelledException.
 */
package com.alletix.game;

import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the game files in line with a manifest published on the server.
 *
 * The manifest is plain text, one record per line:
 *
 *   version <version>
 *   notice <text>
 *   app <app version> <sha256> <size> <name>
 *   zip <sha256> <size> <name>
 *   file <sha256> <size> <path>
 *
 * Every downloaded or unpacked file is checked against the sha256 in the
 * manifest, and every path has to stay inside the game directory.
 */
final class Updater {

    /** Receives progress and confirmation requests. */
    interface Listener {
        /**
         * Fraction runs from 0 to 1; the code here passes -1 when no fraction is known, as when a
         * total size is zero or the manifest is still being fetched.
         */
        void onProgress(String what, double fraction);

        /** Asked before a download of this many bytes starts. */
        default void onConfirm(long bytes) {
        }
    }

    /** Raised out of every loop here when somebody presses the button. */
    static final class CancelledException extends IOException {
        /**
         * Extends IOException so it travels through every throws IOException here, but download
         * catches it before plain IOException so a cancel is never retried.
         */
        CancelledException() {
            super("cancelled");
        }
    }

    static final class Entry {
        final String name;
        final String hash;
        final long size;

        /**
         * Arguments come in the manifest's column order, hash then size then name, not in field
         * order.
         */
        Entry(String h, long s, String n) {
            hash = h;
            size = s;
            name = n;
        }
    }

    static final class Manifest {
        /**
         * Stays 0 when the manifest has no app line; version stays empty when there is no version
         * line.
         */
        long appVersion;
        String version = "";
        Entry app;
        Entry zip;
        final List<Entry> files = new ArrayList<>();
        final List<String> notices = new ArrayList<>();
    }

    /** Marks in the game dir that the base files have been installed. */
    private static final String BASE_MARKER = ".longju_base";

    /**
     * Sent on every request made through open.
     */
    private static final String USER_AGENT =
            "LongJuAndroid/1.0";

    /** One download of this size or more is asked about before it happens. */
    static final long ASK_FROM = 50L * 1048576;

    private final String baseUrl;
    private final File gameDir;
    private final File workDir;
    private final Listener listener;
    private final boolean simplified;
    /**
     * Maps a path relative to the game dir to {size, lastModified, sha256}, all as strings; filled
     * by loadCache, localHash, installZip and updateFiles, and written out by saveCache.
     */
    private final Map<String, String[]> cache = new HashMap<>();

    /** Set by cancel() and checked throughout the work. */
    private volatile boolean cancelled;

    Updater(String url, File game, File work, boolean simplifiedChinese,
            Listener l) {
        // Ensures a trailing slash so the relative names appended later form a valid path.
        baseUrl = url.endsWith("/") ? url : url + "/";
        gameDir = game;
        workDir = work;
        simplified = simplifiedChinese;
        listener = l;
    }

    /**
     * Only sets the flag; running work stops at its next checkCancelled call, so one buffer write
     * or one hash may still finish first.
     */
    void cancel() {
        cancelled = true;
    }

    /** Picks the traditional or the simplified Chinese text. */
    private String pick(String traditional, String simple) {
        return simplified ? simple : traditional;
    }

    boolean isCancelled() {
        return cancelled;
    }

    private void checkCancelled() throws CancelledException {
        if (cancelled) {
            throw new CancelledException();
        }
    }

    /** Asks the listener before a large download; the listener may cancel. */
    private void confirm(long bytes) throws CancelledException {
        if (bytes < ASK_FROM) {
            return;
        }
        // The listener can call cancel() from inside onConfirm; the check right after turns that
        // into CancelledException before any byte is fetched.
        listener.onConfirm(bytes);
        checkCancelled();
    }

    /** The manifest last fetched. */
    Manifest manifest;

    /** Reads the manifest and keeps it; nothing else is downloaded here. */
    Manifest fetchManifest() throws IOException {
        listener.onProgress(pick("正在取得更新資訊…", "正在获取更新信息…"), -1);
        // Offset 0 means no Range header, so the whole manifest is always read.
        HttpURLConnection con =
                open(baseUrl + "manifest.txt", 0);
        Manifest m = new Manifest();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                con.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("version ")) {
                    // 8 is the length of "version ", so only the text after the keyword is kept.
                    m.version = line.substring(8).trim();
                } else if (line.startsWith("notice ")) {
                    m.notices.add(line.substring(7));
                } else if (line.startsWith("app ")) {
                    // The limit of 5 leaves the name as one piece even if it contains spaces, for
                    // example "app 7 ab12 900 My Game.apk" gives name "My Game.apk".
                    String[] a = line.split(" ", 5);
                    if (a.length != 5 || !safePath(a[4])) {
                        throw new IOException("bad manifest line: " + line);
                    }
                    m.appVersion = Long.parseLong(a[1]);
                    m.app = new Entry(a[2], Long.parseLong(a[3]), a[4]);
                } else if (line.startsWith("zip ")) {
                    String[] a = line.split(" ", 4);
                    if (a.length != 4 || !safePath(a[3])) {
                        throw new IOException("bad manifest line: " + line);
                    }
                    m.zip = new Entry(a[1], Long.parseLong(a[2]), a[3]);
                } else if (line.startsWith("file ")) {
                    String[] a = line.split(" ", 4);
                    if (a.length != 4 || !safePath(a[3])) {
                        throw new IOException("bad manifest line: " + line);
                    }
                    m.files.add(new Entry(a[1], Long.parseLong(a[2]), a[3]));
                }
                // Lines this client does not know are ignored.
            }
        } finally {
            con.disconnect();
        }
        if (m.files.isEmpty()) {
            throw new IOException("the manifest lists no files");
        }
        // Set only after a successful parse, so a failed fetch leaves the previous manifest in
        // place.
        manifest = m;
        return m;
    }

    /** The apk is downloaded but not installed here. */
    File downloadApp() throws IOException {
        // Requires a fetched manifest with an app line; the apk goes under workDir/apk, not the
        // game dir, and is resumable through its .part file.
        File out = new File(workDir, "apk/" + manifest.app.name);
        download(baseUrl + encode(manifest.app.name), out, manifest.app,
                pick("正在下載新版本", "正在下载新版本"), true);
        return out;
    }

    /**
     * Brings the game files in line with the manifest, installing the base
     * zip first if that has not been done yet.
     */
    void updateFiles() throws IOException {
        // Reloaded on each call so the cache reflects the file on disk, not an earlier run in
        // memory.
        loadCache();
        File base = new File(gameDir, BASE_MARKER);
        // The marker decides whether the zip is needed; once it exists the zip is never fetched
        // again, even if a later manifest names a different zip.
        if (manifest.zip != null && !base.exists()) {
            installZip(base);
        }
        // First find the files that differ, so space and confirmation are
        // checked before anything is downloaded.
        List<Entry> stale = new ArrayList<>();
        long wanted = 0;
        for (int i = 0; i < manifest.files.size(); i++) {
            checkCancelled();
            Entry f = manifest.files.get(i);
            // Progress is reported on every 50th file to keep listener calls cheap on large
            // manifests.
            if (i % 50 == 0) {
                listener.onProgress(String.format(
                        pick("正在檢查檔案 %d / %d", "正在检查文件 %d / %d"),
                        i + 1, manifest.files.size()),
                        (double) i / manifest.files.size());
            }
            // Stale means missing or hashed differently; wanted sums manifest sizes, for example
            // two stale files of 3 MB and 5 MB give 8 MB to check and confirm.
            if (!f.hash.equals(localHash(f.name))) {
                stale.add(f);
                wanted += f.size;
            }
        }
        // Saved after the check pass so hashes computed here survive even if the downloads below
        // fail or are cancelled.
        saveCache();

        checkSpace(wanted);
        confirm(wanted);
        long done = 0;
        for (int i = 0; i < stale.size(); i++) {
            String what = String.format(
                    pick("正在下載更新 %d / %d：%s", "正在下载更新 %d / %d：%s"),
                    i + 1, stale.size(), stale.get(i).name);
            File out = new File(gameDir, stale.get(i).name);
            download(baseUrl + "files/" + encode(stale.get(i).name), out,
                    stale.get(i), what, false);
            // Recorded after the rename so size and time match the final file and the next check
            // takes the cached hash.
            cache.put(stale.get(i).name,
                    new String[] { Long.toString(out.length()),
                            Long.toString(out.lastModified()),
                            stale.get(i).hash });
            done += stale.get(i).size;
            // With nothing stale the loop never runs; the guard only keeps a zero-byte batch from
            // dividing by zero.
            listener.onProgress(what, wanted > 0 ? (double) done / wanted : 1);
        }
        saveCache();

        // Without a base zip the files themselves are marked as the base.
        if (!base.exists()) {
            // Written only after all stale files are in place, so an interrupted first update is
            // redone in full next time.
            writeMarker(base, "files " + manifest.version);
        }

        // Both arguments are the same because the two strings read identically in both scripts.
        listener.onProgress(pick(stale.isEmpty() ? "已是最新版本" : "更新完成",
                stale.isEmpty() ? "已是最新版本" : "更新完成"), 1);
    }

    /** Downloads the base zip and unpacks it into the game dir. */
    private void installZip(File base) throws IOException {
        // The sum of listed file sizes stands in for the unpacked size, used both for the space
        // check and as the unpack progress total.
        long total = 0;
        for (Entry e : manifest.files) {
            total += e.size;
        }
        File zip = new File(workDir, "download/" + manifest.zip.name);
        File part = new File(zip.getPath() + ".part");
        // A finished zip from an earlier run counts in full; otherwise a partial .part counts.
        // Example: zip 300 MB, 100 MB already in .part, files 700 MB, so checkSpace asks for 900
        // MB plus its reserve.
        long had = zip.exists() ? zip.length()
                : part.exists() ? part.length() : 0;
        // Bytes already downloaded do not count against what is still needed.
        checkSpace(manifest.zip.size - had + total);
        // Math.min keeps the confirmed amount from going negative if more bytes are on disk than
        // the manifest size.
        confirm(manifest.zip.size - Math.min(had, manifest.zip.size));
        download(baseUrl + encode(manifest.zip.name), zip, manifest.zip,
                pick("第一次開啟：正在下載遊戲資料", "第一次开启：正在下载游戏资料"), true);

        String what = pick("正在解開遊戲資料", "正在解开游戏资料");
        listener.onProgress(what, 0);
        byte[] buf = new byte[65536];
        try (ZipFile z = new ZipFile(zip)) {
            long made = 0;
            long said = 0;
            for (Enumeration<? extends ZipEntry> it = z.entries();
                    it.hasMoreElements();) {
                checkCancelled();
                ZipEntry e = it.nextElement();
                String name = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (!safePath(name)) {
                    throw new IOException("bad path in the zip: " + name);
                }
                File out = new File(gameDir, name);
                File dir = out.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot make " + dir);
                }
                // Each entry is written to a .download sibling and renamed, so a cancel mid-entry
                // never leaves a truncated file under the real name.
                File tmp = new File(out.getPath() + ".download");
                MessageDigest md = sha256();
                try (InputStream in = z.getInputStream(e);
                        OutputStream o = new FileOutputStream(tmp)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        o.write(buf, 0, n);
                        md.update(buf, 0, n);
                        made += n;
                        // Reports and checks cancel about every 8 MiB written across all entries,
                        // not per entry.
                        if (made - said > 8 << 20) {
                            checkCancelled();
                            listener.onProgress(what, total > 0
                                    ? (double) made / total : -1);
                            said = made;
                        }
                    }
                }
                replace(tmp, out);
                // Cache the hash so the check pass does not hash the file again.
                cache.put(name, new String[] {
                        Long.toString(out.length()),
                        Long.toString(out.lastModified()), hex(md.digest()) });
            }
        }
        saveCache();
        // Written after the cache save and before the zip is deleted, so a failure before this
        // point repeats the unpack, reusing the zip already downloaded.
        writeMarker(base, manifest.zip.name);
        if (!zip.delete()) {
            throw new IOException("cannot delete " + zip);
        }
    }

    private static void writeMarker(File marker, String content)
            throws IOException {
        // Overwrites any existing marker; only its existence is tested elsewhere.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(marker),
                StandardCharsets.UTF_8)) {
            w.write(content + "\n");
        }
    }

    private HttpURLConnection open(String url, long from) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url)
                .openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestProperty("User-Agent", USER_AGENT);
        if (from > 0) {
            // Asks for the rest of the file from byte offset from, for example 41943040 after 40
            // MiB are on disk.
            con.setRequestProperty("Range", "bytes=" + from + "-");
        }
        // getResponseCode sends the request; only 200 and 206 count as success and any other code
        // closes the connection before throwing.
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK
                && code != HttpURLConnection.HTTP_PARTIAL) {
            con.disconnect();
            throw new IOException(url + ": HTTP " + code);
        }
        return con;
    }

    private void download(String url, File out, Entry want,
            String what, boolean resume) throws IOException {
        // A target already matching size and hash is kept, which lets an interrupted batch skip
        // files finished earlier.
        if (out.exists() && out.length() == want.size
                && want.hash.equals(hashOf(out))) {
            return;
        }
        // Resumable downloads use .part and keep it between attempts and runs; the others use
        // .download and start over each attempt.
        File part = new File(out.getPath() + (resume ? ".part" : ".download"));
        File dir = out.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        IOException last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            checkCancelled();
            try {
                long from = resume && part.exists()
                        && part.length() < want.size ? part.length() : 0;
                HttpURLConnection con = open(url, from);
                try {
                    if (from > 0) {
                        // Append only if the server honoured the range.
                        from = con.getResponseCode() ==
                                HttpURLConnection.HTTP_PARTIAL ? from : 0;
                    }
                    byte[] buf = new byte[65536];
                    long said = 0;
                    try (InputStream in = con.getInputStream();
                            OutputStream o = new FileOutputStream(part,
                                    from > 0)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            o.write(buf, 0, n);
                            from += n;
                            // Reports about every MiB and once more at the exact expected size so
                            // the bar reaches full.
                            if (from - said > 1 << 20
                                    || from == want.size) {
                                checkCancelled();
                                listener.onProgress(what + String.format(
                                        "  %.1f / %.1f MB",
                                        from / 1048576.0,
                                        want.size / 1048576.0),
                                        want.size > 0
                                                ? (double) from / want.size
                                                : -1);
                                said = from;
                            }
                        }
                    }
                } finally {
                    con.disconnect();
                }
                if (part.length() != want.size
                        || !want.hash.equals(hashOf(part))) {
                    // A bad file is removed so the next attempt starts clean rather than resuming
                    // from corrupt bytes.
                    if (!part.delete()) {
                        throw new IOException("cannot delete " + part);
                    }
                    throw new IOException(out.getName()
                            + ": the downloaded file is not the one in the manifest");
                }
                replace(part, out);
                return;
            } catch (CancelledException e) {
                throw e;
            } catch (IOException e) {
                last = e;
            }
            try {
                // Waits 1, 2 and 3 seconds after the first, second and third failures; the last
                // failure is rethrown once the third wait ends.
                Thread.sleep(1000L * attempt);
            } catch (InterruptedException e) {
                // An interrupt while waiting is treated as a cancel.
                throw new CancelledException();
            }
        }
        throw last;
    }

    /** Fails when the game dir lacks room for the bytes plus 64 MB to spare. */
    private void checkSpace(long wanted) throws IOException {
        long free = new StatFs(gameDir.getPath()).getAvailableBytes();
        // A fixed 64 MiB reserve: for 1 GiB wanted the check needs 1.0625 GiB, shown as 1.1 GB in
        // the message.
        long need = wanted + (64L << 20);
        if (free < need) {
            throw new IOException(String.format(pick(
                    "手機空間不足：需要 %.1f GB，只剩 %.1f GB。",
                    "手机空间不足：需要 %.1f GB，只剩 %.1f GB。"),
                    need / 1073741824.0, free / 1073741824.0));
        }
    }

    private static void replace(File tmp, File out) throws IOException {
        if (!tmp.renameTo(out)) {
            // renameTo does not replace on every filesystem, so delete the
            // target and try again.
            if (out.exists() && !out.delete()) {
                // Between this delete and the rename below the target briefly does not exist.
                throw new IOException("cannot replace " + out);
            }
            if (!tmp.renameTo(out)) {
                throw new IOException("cannot rename " + tmp + " to " + out);
            }
        }
    }

    private static String encode(String relative) throws IOException {
        StringBuilder s = new StringBuilder();
        for (String p : relative.split("/")) {
            if (s.length() > 0) {
                s.append('/');
            }
            // Segments are encoded one by one so slashes stay separators; URLEncoder gives + for a
            // space, which is turned into %20 for a path, so "music/a b.ogg" becomes
            // "music/a%20b.ogg".
            s.append(URLEncoder.encode(p, "UTF-8").replace("+", "%20"));
        }
        return s.toString();
    }

    private static boolean safePath(String path) {
        if (path.isEmpty() || path.startsWith("/")
                || path.contains("\\") || path.contains(":")) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" fail along with "." and
        // ".." segments such as "a/../b".
        for (String p : path.split("/", -1)) {
            if (p.isEmpty() || p.equals(".") || p.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private String localHash(String name) throws IOException {
        File f = new File(gameDir, name);
        if (!f.isFile()) {
            // A missing path or a directory yields an empty string, which never equals a
            // 64-character hex digest, so the entry is counted stale.
            return "";
        }
        String size = Long.toString(f.length());
        String time = Long.toString(f.lastModified());
        String[] c = cache.get(name);
        // A hit needs both size and modification time to match exactly; any change in either
        // forces a rehash.
        if (c != null && c[0].equals(size) && c[1].equals(time)) {
            return c[2];
        }
        String h = hashOf(f);
        cache.put(name, new String[] { size, time, h });
        return h;
    }

    /**
     * Streams the file through a 64 KiB buffer so large files are hashed without loading them
     * whole.
     */
    private String hashOf(File f) throws IOException {
        MessageDigest md = sha256();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return hex(md.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard MessageDigest algorithm, so the checked exception is wrapped
            // instead of declared.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Lowercase, two digits per byte, so 32 digest bytes give 64 characters; manifest
            // hashes are compared with equals and must match this form.
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private File cacheFile() {
        return new File(workDir, "update.cache");
    }

    private void loadCache() {
        cache.clear();
        File f = cacheFile();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Each line is size, time, hash and name separated by tabs; the limit of 4 keeps
                // any tab inside the name, and lines with fewer fields are dropped.
                String[] a = line.split("\t", 4);
                if (a.length == 4) {
                    cache.put(a[3], new String[] { a[0], a[1], a[2] });
                }
            }
        } catch (IOException e) {
            // No cache just means every file gets hashed once.
            cache.clear();
        }
    }

    private void saveCache() throws IOException {
        File f = cacheFile();
        // Writes a new copy and renames it over the old one, so an interrupted save leaves the
        // previous cache intact.
        File tmp = new File(f.getPath() + ".new");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String[]> e : cache.entrySet()) {
                String[] c = e.getValue();
                w.write(c[0] + "\t" + c[1] + "\t" + c[2] + "\t"
                        + e.getKey() + "\n");
            }
        }
        replace(tmp, f);
    }
}
