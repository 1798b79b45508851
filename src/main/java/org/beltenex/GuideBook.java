/*
 * Drives an off-screen WebView through one walkthrough and saves each page as a web archive. In
 * whole mode it first loads the index page, where an injected script returns its links; these
 * become the ordered chapter list. For each chapter page, the same script reduces the page to its
 * main content and waits for its images before the page is archived. Files go into a "-partial"
 * directory, and next() loads the first chapter that has no file yet, so a later run resumes where
 * an earlier one stopped. When every chapter exists, next() writes an index.html list and renames
 * the directory to its final name. The pending, inspecting, archiving and stopped flags discard
 * repeated or stale callbacks, and a 60-second timeout is re-armed for every page load.
 */
package org.beltenex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Saves a game's walkthrough as one local web archive per page. */
final class GuideBook {
    /**
     * The result ends in '/', which chapter() needs for its prefix test and fileName() needs when
     * it strips the last character.
     */
    static String index(String slug) { return "https://www.zeldadungeon.net/oracle-of-" + slug + "-walkthrough/"; }

    /** Canonical chapter URL, or empty for off-site, encoded-path, and other-game links. */
    static String chapter(String url, String index) {
        if (url == null || url.isEmpty()) return "";
        URI uri;
        try { uri = URI.create(url); } catch (IllegalArgumentException ignored) { return ""; }
        // Only https links on either host form are accepted; both host forms are rewritten to the
        // www form on the next line.
        if (!"https".equals(uri.getScheme()) || (!"www.zeldadungeon.net".equals(uri.getHost()) && !"zeldadungeon.net".equals(uri.getHost()))) return "";
        // normalize() resolves "." and ".." segments, and getPath() drops any query and fragment,
        // so variants of one page map to the same key.
        String key = "https://www.zeldadungeon.net" + uri.normalize().getPath();
        if (!key.endsWith("/")) key += "/";
        if (!key.startsWith(index)) return "";
        String slug = key.substring(index.length());
        // After the index prefix, only nothing at all (the index itself) or one lowercase segment
        // with a trailing slash is accepted: root + "part-1/" is kept, and root + "part-1/page/2/"
        // is rejected.
        return slug.isEmpty() || slug.matches("[a-z0-9-]+/") ? key : "";
    }

    static String fileName(String url, String index) {
        // For example, root + "part-1/" becomes "part-1.mht"; this relies on url starting with
        // index and ending in '/', as chapter() guarantees.
        return url.equals(index) ? "index.html" : url.substring(index.length(), url.length() - 1) + ".mht";
    }

    static File existing(File directory, String name) {
        File file = new File(directory, name);
        // Falls back to an existing ".html" file of the same stem; if neither exists, it returns
        // the ".mht" path so callers can test isFile().
        if (file.isFile() || !name.endsWith(".mht")) return file;
        File legacy = new File(directory, name.substring(0, name.length() - 4) + ".html");
        return legacy.isFile() ? legacy : file;
    }

    interface Listener {
        void progress(String status);

        void finished(String status);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView browser;
    private final Listener listener;
    private final File partial;
    private final File complete;
    private final String root;
    private final boolean whole;
    /**
     * Chapter URL to link text. Insertion order sets both the save order and the menu order, and
     * putIfAbsent keeps the first text seen for a duplicate URL.
     */
    private final LinkedHashMap<String, String> chapters = new LinkedHashMap<>();
    /**
     * The URL now loading; callbacks for any other URL are ignored.
     */
    private String pending;
    private boolean inspecting;
    private boolean archiving;
    private boolean stopped;
    private File temp;
    private final Runnable timeout = () -> finish("Download stopped · Page could not be saved. Tap Save to retry.");

    GuideBook(Context context, File directory, String slug, boolean whole, Listener listener) {
        root = index(slug);
        this.whole = whole;
        this.listener = listener;
        partial = new File(directory, slug + "-partial");
        complete = new File(directory, slug);
        browser = new WebView(context);
        // JavaScript must be enabled for evaluateJavascript to run the inspection script.
        browser.getSettings().setAllowContentAccess(false);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once per load, so inspection starts only when
                // idle and when the finished URL canonicalises to the pending one.
                if (!stopped && !inspecting && !archiving && pending.equals(chapter(url, root))) inspect();
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Cancels top-level navigation to any page that is not part of this walkthrough;
                // subresources and walkthrough pages still load.
                return request.isForMainFrame() && chapter(request.getUrl().toString(), root).isEmpty();
            }
        });
    }

    void start(String url) {
        if (!partial.isDirectory() && !partial.mkdirs()) {
            finish("Could not create the walkthrough folder");
            return;
        }
        // A single chapter is saved without reading the walkthrough index.
        if (!whole) chapters.put(url, "");
        load(whole ? root : url);
    }

    private void load(String url) {
        pending = url;
        archiving = inspecting = false;
        // Clears the previous timeout and any queued retry before arming a fresh 60-second timeout
        // for this page.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeout, 60_000);
        browser.loadUrl(url);
    }

    // Strip page chrome and wait for lazy images before capturing the page.
    private void inspect() {
        inspecting = true;
        String url = pending;
        // The script returns null when the content block is missing, has no paragraph, or has
        // fewer than 200 characters, and also while any image is incomplete. On the index path it
        // returns [href, text] pairs. On any other page it replaces the body with the content
        // once, marking it with a data attribute so that retries skip this step, and it returns []
        // when all images are complete.
        String script = "(function(){let a=document.querySelector('.page-content,.entry-content,.post-content')"
                + "||document.querySelector('article,main,#content');if(!a||!a.querySelector('p')||a.innerText.length<200)return null;"
                + "if(location.pathname.replace(/\\/$/,'')===" + JSONObject.quote(Uri.parse(root).getPath().replaceAll("/$", ""))
                + ")return Array.from(a.querySelectorAll('a[href]'),l=>[l.href,l.textContent.trim()]);"
                + "if(!a.dataset.offlineReader){a.dataset.offlineReader='1';let h=document.createElement('h1');"
                + "h.textContent=document.querySelector('h1')?.textContent||document.title;a.prepend(h);document.body.replaceChildren(a);"
                + "a.querySelectorAll('iframe,script,form,video,ins').forEach(e=>e.remove());"
                + "document.querySelectorAll('link[rel=stylesheet],style').forEach(e=>e.remove());let css=document.createElement('style');"
                + "css.textContent='body{font:18px/1.5 sans-serif;color:#263a30;background:#fff3d2;margin:1em}img,table{max-width:100%;height:auto}a{color:#185b48}h1{font-size:1.45em}';"
                + "document.head.append(css);}let imgs=Array.from(a.querySelectorAll('img'));"
                + "for(let i of imgs){i.loading='eager';let src=i.dataset.lazySrc||i.dataset.src;if(src&&i.getAttribute('src')!==src)i.src=src;"
                + "if(i.src.startsWith('http://'))i.src='https://'+i.src.slice(7);}return imgs.some(i=>!i.complete)?null:[];})()";

        browser.evaluateJavascript(script, value -> {
            // Drops results that arrive after close(), after a different page was loaded, or after
            // archiving has begun.
            if (stopped || !pending.equals(url) || archiving) return;
            // A null script result arrives as the JSON text "null".
            if ("null".equals(value) || value == null) {
                // Retry until the content and its images have loaded.
                handler.postDelayed(() -> {
                    if (!stopped && pending.equals(url)) inspect();
                }, 600);
                return;
            }
            try {
                if (url.equals(root)) {
                    JSONArray links = new JSONArray(value);
                    for (int i = 0; i < links.length(); i++) {
                        JSONArray link = links.getJSONArray(i);
                        String chapter = chapter(link.getString(0), root);
                        // Skips links outside the walkthrough, links to the index itself, and
                        // links with empty text.
                        if (!chapter.isEmpty() && !chapter.equals(root) && !link.getString(1).isEmpty())
                            chapters.putIfAbsent(chapter, link.getString(1));
                    }
                    if (chapters.isEmpty()) {
                        finish("The chapter list could not be read");
                        return;
                    }
                    next();
                } else archive(url);
            } catch (JSONException | IOException error) {
                finish("Download stopped · " + error.getMessage());
            }
        });
    }

    private void archive(String url) throws IOException {
        archiving = true;
        // The temp file is created inside the partial directory so the later ATOMIC_MOVE stays on
        // one filesystem; it is kept in temp so close() can delete it.
        File file = File.createTempFile("chapter-", ".tmp", partial);
        temp = file;
        // The callback receives the saved path, or null on failure.
        browser.saveWebArchive(file.getAbsolutePath(), false, result -> {
            if (stopped) {
                file.delete();
                return;
            }
            try {
                if (result == null || file.length() == 0) throw new IOException("Android could not save this chapter");
                Files.move(file.toPath(), new File(partial, fileName(url, root)).toPath(), StandardCopyOption.ATOMIC_MOVE);
                temp = null;
                // In whole mode the list is scanned again to find the next missing chapter.
                if (whole) next();
                else finish("Chapter saved for offline reading");
            } catch (IOException error) {
                finish("Download stopped · " + error.getMessage());
            }
        });
    }

    private void next() throws IOException {
        // The menu is rebuilt on every call, and the method returns early as soon as a chapter is
        // missing. With three chapters and only the first saved, it reports "Saving chapter 2 of
        // 3" and loads the second.
        Document menu = Document.createShell(root);
        menu.head().appendElement("meta").attr("name", "viewport").attr("content", "width=device-width,initial-scale=1");
        menu.head().appendElement("style").text("body{font:18px/1.5 sans-serif;background:#fff3d2;color:#263a30}"
                + "li{padding:.4em}a{color:#185b48}");
        menu.body().appendElement("h2").text("Zelda Dungeon walkthrough");
        Element list = menu.body().appendElement("ol");

        int position = 0;
        for (Map.Entry<String, String> chapter : chapters.entrySet()) {
            position++;
            File page = existing(partial, fileName(chapter.getKey(), root));
            if (!page.isFile()) {
                listener.progress("Saving chapter " + position + " of " + chapters.size());
                load(chapter.getKey());
                return;
            }
            // Uses whichever file existed, so an ".html" page keeps its own name in the menu.
            list.appendElement("li").appendElement("a").attr("href", page.getName()).text(chapter.getValue());
        }
        // Any IOException from these writes reaches the caller's catch and ends the download with
        // its message.
        Files.write(new File(partial, "index.html").toPath(), menu.outerHtml().getBytes(StandardCharsets.UTF_8));
        Files.move(partial.toPath(), complete.toPath(), StandardCopyOption.ATOMIC_MOVE);
        finish("Walkthrough saved for offline reading");
    }

    private void finish(String result) {
        // Reports at most once: close() sets stopped, so later finish calls do nothing.
        if (stopped) return;
        close();
        listener.finished(result);
    }

    void close() {
        // stopped is set first so that callbacks still in flight ignore their results; the WebView
        // is destroyed, so this object cannot be reused afterwards.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        browser.stopLoading();
        browser.destroy();
        if (temp != null) temp.delete();
    }
}
