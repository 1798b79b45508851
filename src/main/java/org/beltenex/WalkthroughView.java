/*
 * Shows a per-game walkthrough in a vertical view: a row of buttons, a status line, and a WebView
 * that prefers locally saved copies of guide pages over the online ones. setGame picks the game
 * and resumes from the page and scroll offset kept in SharedPreferences. The WebViewClient sends
 * guide links to saved files when they exist, and loadPage switches network, JavaScript and file
 * access for each load. Scrolling and finished pages feed rememberPlace, which stores the online
 * address rather than the file path. A GuideBook object does the saving, and its listener updates
 * the status line and reopens the current page from its new copy. close must be the last call,
 * since it destroys the WebView.
 */
package org.beltenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

final class WalkthroughView extends LinearLayout {
    private final Button contents;
    private final Button chapter;
    private final Button book;
    private final TextView status;
    private final WebView reader;
    private final SharedPreferences bookmarks;
    private final File library;
    /**
     * Null until setGame runs; most handlers return early while it is null.
     */
    private String game;
    /**
     * Address of the last fully loaded page. It is null while a page loads or after a failure,
     * which also disables chapter saving.
     */
    private String current;
    /**
     * Main-frame address that last failed, so the finish event for its error page is ignored.
     */
    private String failedPage;
    /**
     * Bookmarked page and offset from setGame or a finished save, applied once when that page
     * finishes.
     */
    private String resumeChapter;
    private GuideBook download;
    private int resumeOffset;
    /**
     * True while a GuideBook save runs; it blocks a second save and both save buttons.
     */
    private boolean busy;
    /**
     * Set only after the page is drawn and its offset restored, so early scroll events at 0 cannot
     * overwrite the bookmark.
     */
    private boolean ready;
    private boolean closed;
    /**
     * One shared instance so removeCallbacks can cancel the pending store.
     */
    private final Runnable storePosition = this::rememberPlace;

    WalkthroughView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        bookmarks = context.getSharedPreferences("guide-bookmarks", Context.MODE_PRIVATE);
        library = new File(context.getFilesDir(), "walkthroughs");
        LinearLayout bar = new LinearLayout(context);
        addView(bar);
        contents = button(bar, "Contents", this::openContents);
        chapter = button(bar, "Save chapter", () -> save(false));
        book = button(bar, "Save walkthrough", () -> save(true));
        status = new TextView(context);
        addView(status);
        reader = new WebView(context);
        // File access starts off; loadPage enables it only for saved pages.
        reader.getSettings().setAllowContentAccess(false);
        reader.getSettings().setAllowFileAccess(false);
        reader.getSettings().setDomStorageEnabled(true);
        reader.getSettings().setBuiltInZoomControls(true);
        reader.getSettings().setDisplayZoomControls(false);
        reader.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads proceed under the current settings.
                if (!request.isForMainFrame()) {
                    return false;
                }
                Uri address = request.getUrl();
                // With no game chosen, every top-level navigation is cancelled.
                if (game == null) {
                    return true;
                }
                // A saved-page link is followed only inside this game's complete or partial folder
                // with a plain lowercase name. A missing file falls back online, e.g.
                // water-temple.html becomes root() + "water-temple/", and index.html becomes
                // root().
                if ("file".equals(address.getScheme())) {
                    String savedPath = address.getPath();
                    if (savedPath == null) {
                        return true;
                    }
                    File savedFile = new File(savedPath);
                    if (!folder().equals(savedFile.getParentFile())
                            && !partial().equals(savedFile.getParentFile())) {
                        return true;
                    }
                    String pageName = savedFile.getName();
                    if (!pageName.matches("[a-z0-9-]+\\.(html|mht)")) {
                        return true;
                    }
                    if (savedFile.exists()) {
                        loadPage(address.toString());
                    } else {
                        openUrl(root() + (pageName.equals("index.html")
                                ? "" : pageName.substring(0, pageName.lastIndexOf('.')) + "/"));
                    }
                    return true;
                }
                // An empty chapter means the link is outside this guide, so returning true cancels
                // it.
                String selectedPage = GuideBook.chapter(address.toString(), root());
                if (selectedPage.isEmpty()) {
                    return true;
                }
                File savedFile = saved(selectedPage);
                if (!savedFile.exists()) {
                    // With file access on, a saved page is showing and network loads are blocked,
                    // so loadPage must reload with online settings. Otherwise the WebView loads
                    // the link itself.
                    if (reader.getSettings().getAllowFileAccess()) {
                        loadPage(address.toString());
                        return true;
                    }
                    return false;
                }
                // Keeps the fragment so anchors still work in the saved copy.
                Uri savedAddress = Uri.fromFile(savedFile).buildUpon()
                        .fragment(address.getFragment()).build();
                loadPage(savedAddress.toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String address, Bitmap icon) {
                if (closed) {
                    return;
                }
                // Restores the default status text after a failure, unless a save's progress text
                // is showing.
                if (failedPage != null && !busy) {
                    status.setText("Zelda Dungeon");
                }
                failedPage = null;
                current = null;
                ready = false;
                updateButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame()) {
                    pageFailed(request);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    pageFailed(request);
                }
            }

            @Override
            public void onPageFinished(WebView view, String address) {
                // Skips finish events for superseded URLs, for the error page of a failed load,
                // and for any load made while no game is chosen.
                if (closed || !address.equals(view.getUrl()) || address.equals(failedPage)
                        || game == null) {
                    return;
                }
                current = address;
                String page = canonicalPage(address);
                if (!page.isEmpty()) {
                    // Only the resumed page gets the stored offset; clearing resumeChapter makes
                    // later visits start at the top.
                    int offset = page.equals(resumeChapter) ? resumeOffset : 0;
                    resumeChapter = null;
                    // Waits until content is drawn so scrollTo has height to scroll into. The
                    // equals check drops the callback if another load has replaced this page.
                    view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long reference) {
                            if (!address.equals(current)) {
                                return;
                            }
                            if (offset > 0) {
                                view.scrollTo(0, offset);
                            }
                            ready = true;
                            rememberPlace();
                        }
                    });
                }
                updateButtons();
            }
        });
        // Debounces scrolling: the place is stored 350 ms after the last scroll event.
        reader.setOnScrollChangeListener((view, left, top, oldLeft, oldTop) -> {
            reader.removeCallbacks(storePosition);
            reader.postDelayed(storePosition, 350L);
        });
        // Weight 1 gives the reader all the height left under the bar and status line.
        addView(reader, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private void pageFailed(WebResourceRequest request) {
        if (closed || game == null) {
            return;
        }
        String address = request.getUrl().toString();
        // Failures of pages outside the guide leave the status unchanged.
        if (GuideBook.chapter(address, root()).isEmpty()) {
            return;
        }
        failedPage = address;
        current = null;
        ready = false;
        File[] saved = savedChapters();
        // The hint depends on whether partial chapters exist to fall back on.
        status.setText(saved != null && saved.length > 0
                ? "Page unavailable \u00b7 Open Contents for saved chapters"
                : "Page unavailable \u00b7 Tap Contents to retry");
        updateButtons();
    }

    private Button button(LinearLayout row, String text, Runnable action) {
        Button control = new Button(getContext());
        control.setAllCaps(false);
        control.setText(text);
        control.setOnClickListener(source -> action.run());
        row.addView(control, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return control;
    }

    /**
     * Saves the old game's place before switching, so each game keeps its own "-page" and
     * "-offset" keys.
     */
    void setGame(String slug) {
        if (slug.equals(game)) {
            return;
        }
        rememberPlace();
        ready = false;
        game = slug;
        current = null;
        status.setText("Zelda Dungeon");
        // The stored page is passed through GuideBook.chapter again; an empty result opens the
        // contents page at offset 0 of that page.
        resumeChapter = GuideBook.chapter(bookmarks.getString(game + "-page", ""), root());
        resumeOffset = bookmarks.getInt(game + "-offset", 0);
        openUrl(resumeChapter.isEmpty() ? root() : resumeChapter);
    }

    /**
     * Maps a saved-file address back to its online page, e.g. <game>-partial/water-temple.mht
     * gives root() + "water-temple/". Online addresses go through GuideBook.chapter, and anything
     * else gives "".
     */
    private String canonicalPage(String address) {
        Uri addressUri = Uri.parse(address);
        if (!"file".equals(addressUri.getScheme())) {
            return GuideBook.chapter(address, root());
        }
        if (addressUri.getPath() == null) {
            return "";
        }
        File addressFile = new File(addressUri.getPath());
        if (!folder().equals(addressFile.getParentFile())
                && !partial().equals(addressFile.getParentFile())) {
            return "";
        }
        String name = addressFile.getName();
        if (!name.matches("[a-z0-9-]+\\.(html|mht)")) {
            return "";
        }
        if (name.equals("index.html")) {
            return root();
        }
        return root() + name.substring(0, name.lastIndexOf('.')) + "/";
    }

    /**
     * Needs a drawn page, so bookmarks are never written mid-load or after close clears current.
     */
    private void rememberPlace() {
        if (ready && current != null && game != null) {
            String page = canonicalPage(current);
            if (!page.isEmpty()) {
                bookmarks.edit()
                        .putString(game + "-page", page)
                        .putInt(game + "-offset", reader.getScrollY())
                        .apply();
            }
        }
    }

    private String root() {
        return GuideBook.index(game);
    }

    private File folder() {
        return new File(library, game);
    }

    private File partial() {
        return new File(library, game + "-partial");
    }

    /**
     * The complete folder is checked before the partial one.
     */
    private File saved(String page) {
        String name = GuideBook.fileName(page, root());
        File complete = GuideBook.existing(folder(), name);
        if (complete.exists()) {
            return complete;
        }
        return GuideBook.existing(partial(), name);
    }

    /**
     * Saved pages load offline without JavaScript but with file access, and online pages get the
     * reverse. The settings must be set before loadUrl.
     */
    private void loadPage(String address) {
        boolean savedPage = "file".equals(Uri.parse(address).getScheme());
        reader.getSettings().setBlockNetworkLoads(savedPage);
        reader.getSettings().setJavaScriptEnabled(!savedPage);
        reader.getSettings().setAllowFileAccess(savedPage);
        reader.loadUrl(address);
    }

    private void openUrl(String address) {
        File saved = saved(address);
        // isFile rather than exists, so a directory of that name never loads as a page.
        loadPage(saved.isFile() ? Uri.fromFile(saved).toString() : address);
        updateButtons();
    }

    /**
     * Lists only partial-folder chapters, skipping index. listFiles returns null when the folder
     * is missing.
     */
    private File[] savedChapters() {
        return partial().listFiles((folder, name) -> (name.endsWith(".html") || name.endsWith(".mht"))
                && !name.equals("index.html"));
    }

    private void openContents() {
        File[] saved = savedChapters();
        // The menu appears only when there is no complete copy and at least one partial chapter.
        // Otherwise openUrl loads the contents page, using the saved index when one exists.
        if (new File(folder(), "index.html").exists() || saved == null || saved.length == 0) {
            openUrl(root());
            return;
        }
        Arrays.sort(saved);
        PopupMenu choices = new PopupMenu(getContext(), contents);
        choices.getMenu().add("Online contents").setOnMenuItemClickListener(item -> {
            openUrl(root());
            return true;
        });
        for (File page : saved) {
            // Labels come from file names, e.g. water-temple.html shows as "water temple". The
            // array is sorted by path first.
            String label = page.getName().replace(".html", "")
                    .replace(".mht", "").replace('-', ' ');
            choices.getMenu().add(label).setOnMenuItemClickListener(item -> {
                loadPage(Uri.fromFile(page).toString());
                return true;
            });
        }
        choices.show();
    }

    private void updateButtons() {
        if (game == null) {
            return;
        }
        String page = current == null ? "" : GuideBook.chapter(current, root());
        boolean complete = new File(folder(), "index.html").isFile();
        // The chapter button is enabled only on a loaded guide page other than the contents page,
        // with no saved copy and no save running.
        chapter.setEnabled(!busy && !page.isEmpty() && !page.equals(root()) && !saved(page).exists());
        book.setText(complete ? "Saved offline" : "Save walkthrough");
        book.setEnabled(!busy && !complete);
    }

    private void save(boolean whole) {
        // Captured so callbacks arriving after a game switch neither change the status line nor
        // reload a page.
        String selected = game;
        if (busy || selected == null) {
            return;
        }
        busy = true;
        updateButtons();
        status.setText(whole ? "Finding chapters\u2026" : "Saving chapter\u2026");
        GuideBook saver = new GuideBook(getContext(), library, selected, whole,
                new GuideBook.Listener() {
            @Override
            public void progress(String text) {
                if (selected.equals(game)) {
                    status.setText(text);
                }
            }

            @Override
            public void finished(String text) {
                // If the page on screen now has a saved copy, it reopens from that copy at the
                // current scroll position.
                download = null;
                busy = false;
                if (selected.equals(game)) {
                    status.setText(text);
                    String page = current == null ? "" : canonicalPage(current);
                    if (!page.isEmpty() && saved(page).isFile()) {
                        resumeChapter = page;
                        resumeOffset = reader.getScrollY();
                        openUrl(page);
                    }
                }
                updateButtons();
            }
        });
        download = saver;
        // A whole save starts from the contents page; a single save starts from the current
        // chapter.
        saver.start(whole ? root() : GuideBook.chapter(current, root()));
    }

    void close() {
        // Runs before ready and current are cleared, because rememberPlace needs both.
        rememberPlace();
        closed = true;
        if (download != null) {
            download.close();
        }
        ready = false;
        current = null;
        // Drops any pending store so it cannot run against the destroyed WebView.
        reader.removeCallbacks(storePosition);
        reader.stopLoading();
        // The reader is detached from the view before destroy is called.
        removeView(reader);
        reader.destroy();
    }
}
