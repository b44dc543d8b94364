package com.qualarel.rxlib.wdata;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The steps to install a file by hand for its installation type, or the steps for every type when
 * no file is given.
 */
public class ManualInstallFragment extends Fragment {

    public static ManualInstallFragment newInstance(String fileName) {
        ManualInstallFragment fragment = new ManualInstallFragment();
        Bundle args = new Bundle();
        args.putString("filename", fileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.manual_install_fragment, container, false);
        String fileName = getArguments().getString("filename");
        // One text per INSTALLATION_TYPE, in the enum's order.
        String[] steps = getResources().getStringArray(R.array.manual_steps);
        String text = fileName == null ? TextUtils.join("\n\n", steps) : fileName + "\n\n"
                + steps[RxMcpeInstallFragment.getInstallationType(fileName).ordinal()];
        ((TextView) rootView.findViewById(R.id.manual_text)).setText(text);
        return rootView;
    }
}
