package net.talromex.android.core;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Exposed to page JavaScript. Interface methods run off the UI thread, so any WebView call is
 * posted with runOnUiThread.
 */
public class JavaScriptBridge {
    Activity activity;
    WebView webview;
    ActionListener listener;

    private Set<String> dirtyTags = new HashSet<String>();
    /**
     * Set by dirtyBackReload. goBack returns before the previous page is loaded, so the web view's
     * client reloads that page when it has finished loading.
     */
    public boolean reloadWhenLoaded;
    public JavaScriptBridge( Activity activity, WebView wv, ActionListener l ){
        this.activity = activity;
        webview = wv;
        listener = l;
    }

    public interface ActionListener {
        public void home();
    }

    @JavascriptInterface
    public void toast(String m){
        Toast.makeText( activity, m, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits on whitespace. A null or empty string adds nothing, and the set keeps each tag once.
     */
    @JavascriptInterface
    public void dirty(String m) {
        if (m != null && m.length() > 0) {
            String[] parts = m.split("\\s+");
            for (String tag : parts) {
                if (!dirtyTags.contains(tag)) {
                    dirtyTags.add(tag);
                }
            }
        }
    }

    @JavascriptInterface
    public void dirtyBack(String m) {
        dirty(m);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.goBack();
            }
        });
    }

    @JavascriptInterface
    public void dirtyBackReload(String m) {
        dirty(m);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Goes back, and that page is reloaded once loaded. With no history, it hands over
                // to the home listener.
                if(webview.canGoBack()){
                    reloadWhenLoaded = true;
                    webview.goBack();
                }else{
                    home();
                }
            }
        });
    }


    @JavascriptInterface
    public void home(){
        listener.home();
    }

    /**
     * Returns the set itself, so the caller sees later additions.
     */
    @JavascriptInterface
    public Set<String> getDirtyTags() {
        return dirtyTags;
    }
}
