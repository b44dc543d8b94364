/*
 * Holds a downloaded file's name and path and offers two ways to install it. onCreate reads both
 * from the arguments, onCreateView inflates the layout and starts polling the ad configuration,
 * and setupButtons runs only once that configuration has loaded or failed. The auto button picks
 * an installer from the file's extension. The manual button asks the host RxPlayerActivity to show
 * ManualInstallFragment. onDestroyView cancels the polling so it stops touching a discarded view.
 */
package com.qualarel.rxlib.wdata;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualarel.ads.commonAd.AdCodeTable;

import java.io.File;

import installer.ApkInstaller;
import installer.AutoInstaller;
import installer.UnknownFileInstaller;
import installer.ZipInstaller;

/**
 * Screen offering automatic or manual installation of a downloaded file. Its buttons and
 * description are set up only after the ad configuration has loaded or failed to load.
 */
public class RxMcpeInstallFragment extends Fragment {

    /**
     * Both fields come from the arguments in onCreate and stay null when no arguments were set.
     */
    private String fileName;
    private String filePath;

    /**
     * Assigned in onCreateView; setupButtons and showDescription look up children in it, which is
     * only possible because polling is scheduled after inflation.
     */
    private View installView;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the runnable runs on
     * that thread and can touch views.
     */
    private final Handler handler = new Handler();
    // Polls the ad configuration until it has finished loading, then sets up the view.
    Runnable adCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOAD_SUCCESS) {
                // Removing pending copies means setup runs once even if the check was scheduled
                // more than once.
                handler.removeCallbacks(adCheckRunnable);
                setupButtons();
                return;
            } else if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.NOT_LOADED ||
                    AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOADING) {
                // Re-posts itself; a state other than the four tested falls through without
                // re-posting, which ends polling with no setup.
                handler.postDelayed(this, 500);
            } else if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOAD_ERROR) {
                // On a load error polling stops, and the view is set up all the same.
                setupButtons();
                return;
            }
        }
    };

    public enum INSTALLATION_TYPE {
        NONE, MCWOLRD, ZIP, SKIN, MODPKG, SERVER
    }

    /**
     * Matching is by lowercase suffix, tested in order: "Pack.MCPACK" gives MCWOLRD and "a.ZIP"
     * gives ZIP. "howtosetup" has no dot, so "xhowtosetup" also gives SERVER. A null or unmatched
     * name gives NONE.
     */
    protected static INSTALLATION_TYPE getInstallationType(String filename) {
        if (filename == null) {
            return INSTALLATION_TYPE.NONE;
        } else if (filename.toLowerCase().endsWith(".mcworld")) {
            return INSTALLATION_TYPE.MCWOLRD;
        } else if (filename.toLowerCase().endsWith(".mcaddon")) {
            return INSTALLATION_TYPE.MCWOLRD;
        } else if (filename.toLowerCase().endsWith(".mcpack")) {
            return INSTALLATION_TYPE.MCWOLRD;
        } else if (filename.toLowerCase().endsWith(".zip")) {
            return INSTALLATION_TYPE.ZIP;
        } else if (filename.toLowerCase().endsWith(".png")) {
            return  INSTALLATION_TYPE.SKIN;
        } else if (filename.toLowerCase().endsWith(".js")) {
            return  INSTALLATION_TYPE.MODPKG;
        } else if (filename.toLowerCase().endsWith(".modpkg")) {
            return  INSTALLATION_TYPE.MODPKG;
        } else if (filename.toLowerCase().endsWith("howtosetup")) {
            return INSTALLATION_TYPE.SERVER;
        } else {
            return INSTALLATION_TYPE.NONE;
        }
    }

    /**
     * Storing values in the arguments Bundle lets a fragment recreated by the system read them
     * again in onCreate; note the path comes first here.
     */
    public static RxMcpeInstallFragment newInstance(String filePath, String fileName) {
        RxMcpeInstallFragment fragment = new RxMcpeInstallFragment();
        Bundle args = new Bundle();
        args.putString("filename", fileName);
        args.putString("filepath", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only MCWOLRD and ZIP have their own installers; NONE, SKIN, MODPKG and SERVER all go to
     * UnknownFileInstaller, e.g. "skin.png" does.
     */
    private void startAutoInstall(String filePath, String fileName) {
        Log.d("Gnu", "startAutoInstallTask " + filePath + File.separator + fileName);
        AutoInstaller installer = null;
        INSTALLATION_TYPE type = getInstallationType(fileName);
        if (type == INSTALLATION_TYPE.MCWOLRD) {
            installer = new ApkInstaller(getContext());
        } else if (type == INSTALLATION_TYPE.ZIP) {
            installer = new ZipInstaller(getContext());
        } else {
            installer = new UnknownFileInstaller(getContext());
        }

        if (installer != null) {
            installer.startAutoInstall(filePath, fileName);
        }
    }

    /**
     * The cast requires the host to be RxPlayerActivity, otherwise it throws ClassCastException.
     * Going through showFragment puts the screen on the back stack and may show a fullscreen ad
     * first.
     */
    private void openManualInstall() {
        ((RxPlayerActivity) getActivity()).showFragment(ManualInstallFragment.newInstance(fileName));
    }

    private void scheduleAdCheck() {
        handler.postDelayed(adCheckRunnable, 10);
    }

    /**
     * Buttons get listeners only here, so before the ad configuration settles, clicks do nothing.
     */
    private void setupButtons() {
        Button auto = installView.findViewById(R.id.install_auto_button);
        auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoInstall();
            }
        });
        Button manual = installView.findViewById(R.id.install_manual_button);
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openManualInstall();
            }
        });

        showDescription();
    }

    private void showDescription() {
        // This local shadows the field, so the text names the public Downloads directory, not the
        // path passed in the arguments.
        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // The text goes through Html.fromHtml, which treats the "\n" as plain whitespace and would
        // parse any markup characters in the file name.
        String desc = fileName +
                " is downloaded to your Download directory (" +
                filePath + "). \n" +
                "Install by one of the following method";

        if (desc == null) {
            return;
        }
        TextView descText = installView.findViewById(R.id.mcpe_desc_text);
        // Leaves the text unchanged when the layout has no such view.
        if (descText == null) {
            return;
        }
        // The flag overload exists only from API 24 (N); older devices use the one-argument form.
        descText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(desc));
    }

    private void autoInstall() {
        startAutoInstall(filePath, fileName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, as when the constructor is used directly, both fields stay null and
        // auto install falls to UnknownFileInstaller.
        if (getArguments() != null) {
            fileName = getArguments().getString("filename");
            filePath = getArguments().getString("filepath");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        installView = inflater.inflate(R.layout.mcpe_install_fragment, container, false);
        scheduleAdCheck();
        return installView;
    }

    @Override
    public void onDestroyView() {
        // Stops polling for this view; a later onCreateView schedules it again.
        handler.removeCallbacks(adCheckRunnable);
        super.onDestroyView();
    }
}
