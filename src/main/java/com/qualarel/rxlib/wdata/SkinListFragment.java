/*
 * Lists the names under assets/skins through a SkinAdapter. When the adapter reports a selected
 * skin, the asset is copied to Downloads with DetailsFragment.saveToDownloads, and
 * DetailsFragment.openInstall then receives whether the copy succeeded.
 */
package com.qualarel.rxlib.wdata;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the skin files in assets/skins. A skin's Download saves it into the public Downloads
 * directory and opens the install screen for it.
 */
public class SkinListFragment extends Fragment {

    public static SkinListFragment newInstance() {
        return new SkinListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.toc_fragment, container, false);
        List<String> names = new ArrayList<String>();
        try {
            // If listing the assets throws, names stays empty and the screen shows an empty list.
            names.addAll(Arrays.asList(getContext().getAssets().list("skins")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        SkinAdapter adapter = new SkinAdapter(getContext(), names);
        adapter.setListener(new SkinAdapter.SkinSelectListener() {
            @Override
            public void onSkinSelected(String skinName) {
                boolean saved = false;
                // Unlike DetailsFragment.download, the copy runs on the calling thread. The asset
                // name is also the saved name, so skins/forest_ranger.png becomes
                // Downloads/forest_ranger.png.
                try (InputStream in = getContext().getAssets().open("skins/" + skinName)) {
                    DetailsFragment.saveToDownloads(in, skinName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed copy shows the "Could not download" toast instead of the install
                // screen.
                DetailsFragment.openInstall(getActivity(), skinName, saved);
            }
        });
        ((RecyclerView) rootView.findViewById(R.id.recycler)).setAdapter(adapter);
        return rootView;
    }
}
