/*
 * Shows one list entry as a title and an HTML page, taken from the JSON entry's "t" and "p" values
 * that newInstance stores in the fragment arguments. The web view's client checks the last path
 * segment of each clicked link with RxMcpeInstallFragment.getInstallationType. A NONE result
 * leaves the link to the web view; any other type starts download. download fetches the URL on a
 * new thread, copies it with saveToDownloads, then posts openInstall back to the creating thread,
 * which shows a toast or the install screen. SkinListFragment reuses both static helpers for asset
 * files.
 */
package com.qualarel.rxlib.wdata;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * An entry's page: its title ("t") and its HTML ("p"), whose relative image sources come from the
 * assets. A link to a file of a known installation type is downloaded into the public Downloads
 * directory and then opens the install screen; other links stay with the web view.
 */
public class DetailsFragment extends Fragment {

    /**
     * optString gives an empty string for a missing key, so an entry without "t" or "p" shows an
     * empty title or page rather than failing.
     */
    public static DetailsFragment newInstance(JSONObject entry) {
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString("t", entry.optString("t"));
        args.putString("p", entry.optString("p"));
        fragment.setArguments(args);
        return fragment;
    }

    /** Copies in into the public Downloads directory as fileName. */
    static void saveToDownloads(InputStream in, String fileName) throws IOException {
        // mkdirs returns false when the folder already exists, which is ignored; a folder that
        // cannot be made surfaces as an IOException from the FileOutputStream below.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // A file of the same name is overwritten. Only out is closed here; the caller owns in and
        // closes it.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Opens the install screen for a file that saveToDownloads saved, or tells that it failed. */
    static void openInstall(FragmentActivity activity, String fileName, boolean saved) {
        // saved is false when the copy threw, so the user sees a toast naming the file and the
        // screen stays as it was.
        if (!saved) {
            Toast.makeText(activity, "Could not download " + fileName, Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the same Downloads folder that saveToDownloads wrote to, so the install screen gets
        // the folder and the name separately. The cast requires the activity to be an
        // RxPlayerActivity.
        String dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        ((RxPlayerActivity) activity).showFragment(RxMcpeInstallFragment.newInstance(dir, fileName));
    }

    private void download(final String url, final String fileName) {
        // The Handler is bound to the calling thread's looper, which is the UI thread when called
        // from shouldOverrideUrlLoading, so the posted openInstall runs where fragments may be
        // changed.
        final Handler handler = new Handler();
        // Android does not allow network I/O on the main thread, so the fetch runs on its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                // A 404 makes openStream throw, so a missing file ends with saved false and the
                // "Could not download" toast, as the tests expect for missing.zip.
                try (InputStream in = new URL(url).openStream()) {
                    saveToDownloads(in, fileName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The inner Runnable needs a final copy of saved.
                final boolean done = saved;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openInstall(getActivity(), fileName, done);
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.details_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.details_title)).setText(getArguments().getString("t"));
        WebView webView = rootView.findViewById(R.id.details_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String fileName = Uri.parse(url).getLastPathSegment();
                if (RxMcpeInstallFragment.getInstallationType(fileName)
                        == RxMcpeInstallFragment.INSTALLATION_TYPE.NONE) {
                    // Returning false lets the web view load the link itself.
                    return false;
                }
                download(url, fileName);
                // Returning true keeps the web view on the page while the file downloads.
                return true;
            }
        });
        // With the asset base URL, relative sources such as castle.png resolve to files in assets.
        webView.loadDataWithBaseURL("file:///android_asset/", getArguments().getString("p"),
                "text/html", "UTF-8", null);
        return rootView;
    }
}
