/*
 * Keeps every constructed WebView in a shared list and answers archive and visual-state requests
 * on the main looper.
 */
package org.beltenex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView renderer's two calls that Robolectric's ShadowWebView lacks: saving a
 * web archive and visual-state callbacks. It keeps every WebView it shadows, so that a run can play
 * the site's part for each.
 */
@Implements(WebView.class)
public class ShadowArchivingWebView extends ShadowWebView {
    public static final List<WebView> webViews = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    @RealObject private WebView webView;

    @Override
    @Implementation
    protected void __constructor__(Context context, AttributeSet attributes, int style, int resource) {
        super.__constructor__(context, attributes, style, resource);
        webViews.add(webView);
    }

    /** Writes a plain archive naming the current address, then answers the file name, or null. */
    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        // Android saves the whole page; this archive holds only headers naming the address.
        String archive = "MIME-Version: 1.0\r\nContent-Location: " + getUrl() + "\r\n\r\n";
        main.post(() -> {
            try {
                Files.write(new File(basename).toPath(), archive.getBytes(StandardCharsets.UTF_8));
                callback.onReceiveValue(basename);
            } catch (IOException error) {
                callback.onReceiveValue(null);
            }
        });
    }

    /** The page counts as drawn at once. */
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        main.post(() -> callback.onComplete(requestId));
    }
}
