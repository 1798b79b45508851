/*
 * Exercises the companion's guide reader by playing both sides in Robolectric. site() finishes
 * page loads, answer() returns the page script's result, and follow() taps a link the way a
 * WebView routes it. The tests check which addresses the reader keeps or claims, the bookmark kept
 * in SharedPreferences, and chapter and walkthrough saves written under the app's files folder by
 * a separate saver WebView. They also check GuideBook's static address and file-name helpers.
 */
package org.beltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughViewTest {
    private static final String ROOT = GuideBook.index("ages");
    private ActivityController<OraclesActivity> controller;
    private CompanionScreen screen;
    private WebView reader;

    /** Opens the Guide tab on the game the game detects, and lets its contents page load. */
    private void openGuide() throws InterruptedException {
        ShadowCompanionScreen.guideGame = 1;
        controller = Start.start();
        screen = Start.companion();
        Start.clickOn(screen, "Guide");
        reader = Start.newestWebView();
        // Guide game 1 opens the reader at the ages index.
        assertEquals(ROOT, reader.getUrl());
        site(reader);
    }

    /** Plays the site's part: the WebView's page finishes loading, and so will each that it loads next. */
    private static void site(WebView view) {
        // Robolectric's switch makes later loads report their client callbacks, so the page
        // already loaded gets its onPageFinished by hand.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        Start.idle();
    }

    /** Answers the page's script as the page would. */
    private static void answer(WebView view, String value) {
        // The value is the JSON text that evaluateJavascript would deliver, given to the last
        // script the page ran.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        Start.idle();
    }

    /** A tap on a link: the reader's client routes it, and what it lets through the WebView loads. */
    private boolean follow(String address) {
        WebViewClient client = shadowOf(reader).getWebViewClient();
        boolean routed = client.shouldOverrideUrlLoading(reader, request(address));
        // When the client does not claim the address, the WebView loads it, as it would after a
        // real tap.
        if (!routed) reader.loadUrl(address);
        Start.idle();
        return routed;
    }

    private static WebResourceRequest request(String address) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            // A main-frame GET with a user gesture, no redirect and no headers.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private File walkthroughs() {
        return new File(controller.get().getFilesDir(), "walkthroughs");
    }

    private String status() {
        return Start.shown(screen.getWindow().getDecorView());
    }

    @Test
    public void readerRoutesNavigationShowsFailuresAndResumesWhereItWas() throws Exception {
        openGuide();
        // An address off the guide and a file outside the saved walkthroughs are both claimed, and
        // the reader stays on the index.
        assertTrue(follow("https://example.com/oracle-of-ages-walkthrough/"));
        assertTrue(follow("file://" + new File(walkthroughs(), "elsewhere/d1.mht").getPath()));
        assertEquals(ROOT, reader.getUrl());
        // An HTTP error on a guide page shows a retry hint in the status text.
        shadowOf(reader).getWebViewClient().onReceivedHttpError(reader, request(ROOT + "d9/"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        assertTrue(status().contains("Page unavailable · Tap Contents to retry\n"));

        // A chapter link with a query goes through, and the bookmark keeps it as d1/ without the
        // query.
        assertFalse(follow("https://zeldadungeon.net/oracle-of-ages-walkthrough/d1/?from=contents"));
        reader.scrollTo(0, 240);
        // 350 ms on the clock lets the page and the scroll offset of 240 be stored.
        Start.waitFor(350);
        SharedPreferences bookmarks = controller.get().getSharedPreferences("guide-bookmarks", Context.MODE_PRIVATE);
        assertEquals(ROOT + "d1/", bookmarks.getString("ages-page", ""));
        assertEquals(240, bookmarks.getInt("ages-offset", 0));

        // A new reader for the game resumes at that page and offset.
        controller.get().setCompanionEnabled(false);
        controller.get().setCompanionEnabled(true);
        WebView resumed = Start.newestWebView();
        assertEquals(ROOT + "d1/", resumed.getUrl());
        site(resumed);
        assertEquals(240, resumed.getScrollY());
    }

    @Test
    public void saveChapterWritesItsArchiveAndReopensTheSavedCopy() throws Exception {
        openGuide();
        follow(ROOT + "d1/");
        // Saving a chapter makes its own WebView. The file exists once that saver has loaded and
        // its script has been answered with an empty list.
        Start.clickOn(screen, "Save chapter");
        WebView saver = Start.newestWebView();
        site(saver);
        answer(saver, "[]");
        File saved = new File(walkthroughs(), "ages-partial/d1.mht");
        // The archive names the page it was taken from, so its address shows which page was saved.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(ROOT + "d1/"));
        assertTrue(status().contains("Chapter saved for offline reading\n"));
        // A single chapter is kept under ages-partial, and the reader switches to that file.
        assertEquals(Uri.fromFile(saved).toString(), reader.getUrl());
        // The online address now opens the saved copy too.
        follow(ROOT);
        // With a saved copy, the online chapter address is claimed and the reader opens the file,
        // keeping the fragment.
        assertTrue(follow(ROOT + "d1/#boss"));
        assertEquals(Uri.fromFile(saved) + "#boss", reader.getUrl());
    }

    @Test
    public void saveWalkthroughSavesEachChapterAndResumesAfterAnInterruption() throws Exception {
        openGuide();
        Start.clickOn(screen, "Save walkthrough");
        WebView saver = Start.newestWebView();
        site(saver);
        // Besides two chapters, the list holds a fragment of d1 and an address off the guide; the
        // menu below lists d1 only once.
        answer(saver, "[[\"" + ROOT + "d1/\",\"Spirit’s Grave\"],[\"" + ROOT + "d2/\",\"Wing Dungeon\"],"
                + "[\"" + ROOT + "d1/#map\",\"Map\"],[\"https://example.com/\",\"Elsewhere\"]]");
        answer(saver, "[]");
        // The second chapter never becomes ready, so the save stops with one chapter kept.
        Start.waitFor(60_000);
        assertTrue(status().contains("Download stopped"));
        assertTrue(new File(walkthroughs(), "ages-partial/d1.mht").isFile());
        Start.clickOn(screen, "Contents");
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The contents menu lists the online contents and then each saved chapter by file name
        // rather than by title.
        assertEquals(2, menu.size());
        assertEquals("Online contents", menu.getItem(0).getTitle().toString());
        assertEquals("d1", menu.getItem(1).getTitle().toString());

        Start.clickOn(screen, "Save walkthrough");
        saver = Start.newestWebView();
        site(saver);
        answer(saver, "[[\"" + ROOT + "d1/\",\"Spirit’s Grave\"],[\"" + ROOT + "d2/\",\"Wing Dungeon\"]]");
        // One empty answer is enough here, with d1 kept from the stopped run.
        answer(saver, "[]");
        String index = new String(Files.readAllBytes(new File(walkthroughs(), "ages/index.html").toPath()),
                StandardCharsets.UTF_8);
        // The finished index links each chapter's archive under its title.
        assertTrue(index.contains("<a href=\"d1.mht\">Spirit’s Grave</a>"));
        assertTrue(index.contains("<a href=\"d2.mht\">Wing Dungeon</a>"));
        assertTrue(new File(walkthroughs(), "ages/d2.mht").isFile());
        // Completing the save moves everything into ages and removes the partial folder. Saved
        // offline is then disabled, and the reader opens the local index.
        assertFalse(new File(walkthroughs(), "ages-partial").exists());
        assertTrue(status().contains("Walkthrough saved for offline reading\n"));
        assertFalse(Start.find(screen, "Saved offline").isEnabled());
        assertEquals(Uri.fromFile(new File(walkthroughs(), "ages/index.html")).toString(), reader.getUrl());
    }

    @Test
    public void chapterKeysAndSavedFileNames() throws Exception {
        // chapter() resolves dot segments and gives the guide address with a trailing slash.
        assertEquals(ROOT + "d1/", GuideBook.chapter("https://zeldadungeon.net/oracle-of-ages-walkthrough/x/../d1", ROOT));
        // The query and fragment are dropped, so the index itself is a chapter key.
        assertEquals(ROOT, GuideBook.chapter(ROOT + "?page=2#top", ROOT));
        // Plain http, another game's guide, a page two levels deep and text that is no address all
        // give an empty key.
        assertEquals("", GuideBook.chapter("http://www.zeldadungeon.net/oracle-of-ages-walkthrough/d1/", ROOT));
        assertEquals("", GuideBook.chapter("https://www.zeldadungeon.net/oracle-of-seasons-walkthrough/d1/", ROOT));
        assertEquals("", GuideBook.chapter(ROOT + "d1/map/", ROOT));
        assertEquals("", GuideBook.chapter("not a url", ROOT));
        // fileName() gives index.html for the index and the last segment plus .mht for a chapter.
        assertEquals("index.html", GuideBook.fileName(ROOT, ROOT));
        assertEquals("d1.mht", GuideBook.fileName(ROOT + "d1/", ROOT));
        File folder = Files.createTempDirectory("saved").toFile();
        // existing() returns the .mht path when nothing is there, but an .html file with the same
        // base name wins once it exists.
        assertEquals(new File(folder, "d1.mht"), GuideBook.existing(folder, "d1.mht"));
        Files.write(new File(folder, "d1.html").toPath(), new byte[] { 1 });
        assertEquals(new File(folder, "d1.html"), GuideBook.existing(folder, "d1.mht"));
    }
}
