/*
 * Shows one stored HTML document in a WebView built in code, with no layout file. Callers pass one
 * of the three file-name constants under EXTRA_FILE, and the page loads from a file URL made of
 * BASE and that name.
 */
package com.ralrirex.als;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows a document kept in BASE (see MainActivity.check) in a WebView; the start intent names the
 * file under EXTRA_FILE.
 */
public class WebActivity extends Activity {
    /**
     * Computed once when the class loads. It ends with a separator, so a file name can be appended
     * directly.
     */
    public static final String BASE = Environment.getExternalStorageDirectory().getPath() + File.separator + "ALS" + File.separator;
    public static final String LT_LICENSE = "license.html";
    public static final String PRIVACY_POLICY = "privacy_policy.html";
    public static final String CONTACT_US = "contact_us.html";
    public static final String EXTRA_FILE = "file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file://" + BASE + getIntent().getStringExtra(EXTRA_FILE));
    }
}
