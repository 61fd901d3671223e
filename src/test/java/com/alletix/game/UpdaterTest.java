/*
 * Drives Updater end to end against Phone.Server, a local server that serves a folder and records
 * each request it gets. Each test writes a manifest, runs fetchManifest then updateFiles as
 * update() does, and checks what was fetched and what landed in the game folder. The tests cover
 * which manifest lines are refused, when a cached hash lets a file be skipped, and how a partial
 * download restarts.
 */
package com.alletix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the update rests on, through Updater against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void freeSpace() {
        Phone.freeSpace(folder.getRoot());
    }

    private Updater updater(String url, File game) {
        // The last two arguments are fixed: false, and a progress callback that drops every
        // report, so the tests see only requests and files.
        return new Updater(url, game, Phone.app().getFilesDir(), false, (what, fraction) -> { });
    }

    /** One run of the update, as the update screen makes it. */
    private void update(String url, File game) throws IOException {
        Updater updater = updater(url, game);
        updater.fetchManifest();
        updater.updateFiles();
    }

    @Test
    public void unsafeOrShortManifestLinesAndManifestsWithoutFilesAreRefused() throws Exception {
        File root = folder.getRoot();
        try (Phone.Server server = new Phone.Server(root)) {
            Updater updater = updater(server.url(), folder.newFolder("game"));
            // Each line breaks one rule: a parent step, an absolute path, an empty segment, a
            // trailing slash, a colon, a backslash, an app line one field short, and a file line
            // with no name.
            for (String line : new String[]{"file 00 1 ../x", "file 00 1 /etc/x", "file 00 1 a//b",
                    "file 00 1 a/", "zip 00 1 c:x", "file 00 1 a\\b", "app 2 00 1", "file 00 1"}) {
                // The good first line keeps each manifest otherwise valid, so the refusal can come
                // only from the bad line.
                UpdateScreenTest.manifest(root, "file 00 1 ok", line);
                assertEquals("bad manifest line: " + line,
                        assertThrows(line, IOException.class, updater::fetchManifest).getMessage());
            }
            // The unknown line raises no error and the zip entry is not counted as a file, so this
            // fails only for having no file lines.
            UpdateScreenTest.manifest(root, "version 3", "zip 00 1 base.zip", "something new");
            assertEquals("the manifest lists no files",
                    assertThrows(IOException.class, updater::fetchManifest).getMessage());

            // A name or notice keeps its inner spaces, so everything after the fixed fields is
            // taken as the rest of the line.
            UpdateScreenTest.manifest(root, "app 12 ab 345 My Game.apk", "notice a  b", "file 00 1 x y/z");
            Updater.Manifest manifest = updater.fetchManifest();
            assertEquals("My Game.apk", manifest.app.name);
            assertEquals(12, manifest.appVersion);
            assertEquals(List.of("a  b"), manifest.notices);
            assertEquals("x y/z", manifest.files.get(0).name);
        }
    }

    @Test
    public void cachedHashSparesRehashingUntilSizeOrTimeChanges() throws Exception {
        File root = folder.newFolder("server");
        File game = folder.newFolder("game");
        UpdateScreenTest.manifest(root, UpdateScreenTest.file(root, "a.txt", "first".getBytes(StandardCharsets.UTF_8)));
        try (Phone.Server server = new Phone.Server(root)) {
            update(server.url(), game);
            File local = new File(game, "a.txt");
            long time = local.lastModified();
            // This has the same length as "first", so once the time is put back only the content
            // differs.
            Files.write(local.toPath(), "fiRst".getBytes(StandardCharsets.UTF_8));
            assertTrue(local.setLastModified(time));
            server.requests.clear();
            update(server.url(), game);
            // Only the manifest was fetched, because the stored size and time still matched and
            // the cached hash was trusted.
            assertEquals(List.of("/manifest.txt"), server.requests);

            // A changed time alone forces a rehash, which mismatches, so the file is fetched again
            // as the third request after two manifest fetches.
            assertTrue(local.setLastModified(time - 10000));
            update(server.url(), game);
            assertEquals("/files/a.txt", server.requests.get(2));
            assertEquals("first", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadStartsOverWhenTheServerAnswersARangeWith200() throws Exception {
        File sample = new File("stubs/update");
        File part = new File(Phone.app().getFilesDir(), "download/base.zip.part");
        part.getParentFile().mkdirs();
        // "not the zip" is 11 bytes, so the updater asks to resume at byte 11.
        Files.write(part.toPath(), "not the zip".getBytes(StandardCharsets.UTF_8));
        File game = folder.newFolder("game");
        try (Phone.Server server = new Phone.Server(sample)) {
            update(server.url(), game);
            // The server answers this range with a full 200 body, so the 11 stale bytes are
            // dropped and the base marker still ends up naming base.zip.
            assertEquals("/base.zip bytes=11-", server.requests.get(1));
            assertEquals(List.of("/files/data/story.txt", "/files/read me.txt"), server.requests.subList(2, 4));
            assertEquals("base.zip\n", new String(Files.readAllBytes(new File(game, ".longju_base").toPath()),
                    StandardCharsets.UTF_8));
        }
    }
}
