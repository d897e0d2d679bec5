/*
 * Stand-in for the Wikitude ARchitect view (the AR engine is not served here). It shows an AR
 * world's page as a plain web view, with no camera, sensors or AR rendering: load() shows the
 * world's file and a link to architectsdk:// goes to the URL listeners. There is no compass, so
 * no accuracy change is reported. The licence key of the start-up configuration is not checked.
 */
package com.wikitude.architect;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArchitectView extends WebView {

    public interface ArchitectUrlListener {
        boolean urlWasInvoked(String url);
    }

    public interface SensorAccuracyChangeListener {
        void onCompassAccuracyChanged(int accuracy);
    }

    private final List<ArchitectUrlListener> urlListeners = new ArrayList<ArchitectUrlListener>();

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("architectsdk://")) {
                    return false;
                }
                for (ArchitectUrlListener listener : urlListeners) {
                    listener.urlWasInvoked(url);
                }
                return true;
            }
        });
    }

    public void onCreate(StartupConfiguration config) {
        getSettings().setJavaScriptEnabled(true);
    }

    public void onPostCreate() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Shows the world page at the URL; a file URL names a file that must exist.
     */
    public void load(String url) throws IOException {
        if (url.startsWith("file://") && !new File(url.substring("file://".length())).isFile()) {
            throw new FileNotFoundException(url);
        }
        loadUrl(url);
    }

    public void setCullingDistance(float distance) {
    }

    public void registerUrlListener(ArchitectUrlListener listener) {
        urlListeners.add(listener);
    }

    public void registerSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
    }

    public void unregisterSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
    }
}
