/*
 * Builds a table of contents from the static menu JSON in RxPlayerActivity and shows it in a
 * RecyclerView. onCreate turns each menu entry into a {title, index} object whose title is an
 * HTML-stripped snippet, then mixes in ad placeholder objects that carry a view_id. It also fills
 * the static imageUrls list, indexed by menu position, with the first image found in each entry's
 * HTML or a rotating fallback asset. onCreateView inflates the layout and hands that same items
 * list to a TocAdapter, which picks a view type from the keys each object has and a row layout
 * from the wdatalist_layout setting. Taps come back here to open the skin list, a details page or
 * an external URL.
 */
package com.qualarel.rxlib.wdata;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualarel.ads.commonAd.AdCodeTable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tracking.Analytics;

public class TocFragment extends Fragment {

    private RecyclerView recyclerView;
    private View rootView;
    private List<Object> items = new ArrayList<Object>();
    protected TocAdapter adapter;
    /**
     * Static, so it is shared by every instance and rebuilt by each onCreate; getImageUrl reads it
     * by menu index.
     */
    private static List<String> imageUrls;
    private static String[] fallbackAssets = {"icon_hires.png", "screen1.png", "screen2.png", "feature.png"};
    private static List<Bitmap> bitmaps;

    /**
     * The arguments bundle stays empty; the content comes from RxPlayerActivity.menuItems.
     */
    public static TocFragment newInstance() {
        TocFragment fragment = new TocFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds "title: text" from the entry's HTML by dropping everything between angle brackets,
     * and stops once the result reaches count characters. On '>' the next character is taken in
     * the same step, which is why "><" is first spaced out: otherwise a '<' right after a '>'
     * would be appended instead of opening a tag. Example: title "A", entry "<b>Hi</b>", count 50
     * gives "A: Hi ", the space standing in for the end of input.
     */
    private String makeSnippet(String title, String entry, int count) {
        if (title == null) {
            title = "";
        }

        if (entry == null) {
            entry = "";
        }

        String result = title + ": ";
        entry = entry.replaceAll("><", "> <");
        int skip = 0;
        char ch;

        for (int i = 0; i < entry.length() && result.length() < count; i++) {
            ch = entry.charAt(i);
            if (ch == '<') {
                skip++;
            } else if (ch == '>') {
                skip--;

                if (i + 1 < entry.length()) {
                    ch = entry.charAt(i + 1);
                } else {
                    ch = ' ';
                }

                i++;
            }

            if (skip == 0) {
                result += ch;
            }
        }

        // The result is exactly count characters long only when the loop was cut off or the text
        // fit exactly, so that case gets the ellipsis; removing &nbsp; afterwards can leave the
        // string shorter than count.
        if (result.length() == count)
            result += "...";

        return result.replaceAll("&nbsp;", "");
    }


    /**
     * Maps a menu index to its image URL and wraps past the end: with four URLs, index 6 gives the
     * one at 2. Returns null before loadImageUrls has run or when it stored nothing.
     */
    private static String getImageUrl(int index) {

        if (TocFragment.imageUrls == null) {
            return null;
        }

        if (TocFragment.imageUrls.size() == 0) {
            return null;
        }

        if (index >= TocFragment.imageUrls.size()) {
            index = index % TocFragment.imageUrls.size();
        }

        return TocFragment.imageUrls.get(index);
    }

    /**
     * Needs rootView already inflated and items already filled, because the adapter keeps a
     * reference to the current items list rather than a copy.
     */
    private void setupRecycler() {

        recyclerView = rootView.findViewById(R.id.recycler);
        adapter = new TocAdapter(getActivity(), items);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object obj) {
                // Objects built by loadItems carry an index; ad placeholders only have view_id, so
                // they fall through both branches and a tap does nothing.
                if (obj instanceof JSONObject) {
                    JSONObject item = (JSONObject) obj;
                    if (item.has("index")) {
                        try {
                            // The index points back into RxPlayerActivity.menuItems, so the
                            // details page gets the full original entry rather than the snippet.
                            int index = item.getInt("index");
                            // This title is the makeSnippet result, which begins with the original
                            // title, so the prefix test still sees it.
                            String title = item.getString("title");
                            // entries titled "[skin]..." open the skin list instead of the details
                            if(title != null && title.toLowerCase().startsWith("[skin]")) {
                                ((RxPlayerActivity)getActivity()).showFragment(SkinListFragment.newInstance());
                                return;
                            }
                            ((RxPlayerActivity) getActivity()).showFragment(DetailsFragment.newInstance(RxPlayerActivity.menuItems.getJSONObject(index)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (item.has("downloadUrl")) {
                        try {
                            openUrl(item.getString("downloadUrl"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces items with a fresh list, left empty when there is no menu. An entry without "t" or
     * "p" makes getString throw and is skipped, so list positions and menu indexes need not match.
     */
    private void loadItems() {
        this.items = new ArrayList<Object>();
        if (RxPlayerActivity.menuItems == null) {
            return;
        }

        JSONObject item;
        // Snippet length follows this value: 50 for "100_100" (also the default), 30 for "50_50",
        // 80 for anything else.
        String layout = AdCodeTable.getString("wdatalist_layout","100_100");
        for (int i = 0; i < RxPlayerActivity.menuItems.length(); i++) {

            item = new JSONObject();
            int length = 80;

            try {
                if( layout.compareToIgnoreCase("100_100") == 0) {
                    length = 50;
                }

                if( layout.compareToIgnoreCase("50_50") == 0) {
                    length = 30;
                }

                if (RxPlayerActivity.menuItems.getJSONObject(i) != null) {
                    String title = RxPlayerActivity.menuItems.getJSONObject(i).getString("t");


                    String html = RxPlayerActivity.menuItems.getJSONObject(i).getString("p");

                    title = makeSnippet(title, html, length);

                    item.put("title", title);
                    item.put("index", i);
                    this.items.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Inserts a {view_id: "wdatalist_inline_N"} placeholder before each run of lines_between
     * entries, with N counting from 1. With five entries and the default 3, ads land at positions
     * 0 and 4: ad1, e0, e1, e2, ad2, e3, e4. An empty list gets no ads.
     */
    private void insertInlineAds() {
        int lines_between = AdCodeTable.getInt("lines_between_moregame", 3);

        JSONObject item;

        int j = 1;
        for (int i = 0; i < this.items.size(); i += lines_between) {

            try {
                item = new JSONObject();
                item.put("view_id", "wdatalist_inline_" + j);
                this.items.add(i, item);
                // step over the inserted ad entry
                i++;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            j++;
        }
    }

    /**
     * Gives every menu entry exactly one URL. Entries with no usable image take the fallback
     * assets in turn, and only those entries advance j, so the third image-less entry gets
     * screen2.png. A null menu leaves both lists empty.
     */
    private void loadImageUrls(Context context) {

        // Both lists are static and rebuilt from scratch, so each new fragment replaces what an
        // earlier one stored.
        imageUrls = new ArrayList<String>();
        bitmaps = new ArrayList<Bitmap>();
        if (RxPlayerActivity.menuItems == null) {
            return;
        }
        int j = 0;
        for (int i = 0; i < RxPlayerActivity.menuItems.length(); i++) {
            try {
                String html = RxPlayerActivity.menuItems.getJSONObject(i).optString("p");
                String photo = this.extractImageSrc(html);
                if (photo != null) {
                    imageUrls.add(photo);
                } else {
                    if (j >= fallbackAssets.length) {
                        j = 0;
                    }
                    imageUrls.add("file:///android_asset/" + fallbackAssets[j]);
                    j++;
                }
            } catch (JSONException e) {
            }
        }
    }

    private String extractImageSrc(String html) {

        Pattern pImg = Pattern.compile("<img.*src\\s*=\\s*(.*?)[^>]*?>", Pattern.CASE_INSENSITIVE);

        Matcher mImg = pImg.matcher(html);

        while (mImg.find()) {
            String imgHTML = mImg.group();

            Pattern pSrc = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)");
            Matcher mSrc = pSrc.matcher(imgHTML);

            while (mSrc.find()) {
                // make sure we get only non download icons

                if(mSrc.group(1).contains("button_download-mcaddon-file")) {
                    continue;
                }


                if (mSrc.group(1).startsWith("http")) {
                    return mSrc.group(1);
                } else {
                    return "file:///android_asset/" + mSrc.group(1);
                }
            }

        }

        return null;
    }

    /**
     * Does nothing for null, empty or the literal text "null".
     */
    private void openUrl(String url) {

        if (url == null) {
            return;
        }

        if (url.length() == 0) {
            return;
        }

        if ("null".compareTo(url) == 0) {
            return;
        }

        // The analytics event is sent only after startActivity returns; when no app can handle the
        // URL, the exception is caught and nothing is recorded.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            Analytics.getInstance().sendSimpleEvent("more_games");
        } catch (ActivityNotFoundException anfe) {

        }
    }

    /**
     * The order matters because insertInlineAds works on the list that loadItems just created;
     * loadImageUrls reads the menu directly and does not depend on items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadItems();
        insertInlineAds();
        loadImageUrls(this.getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.toc_fragment, container, false);
        // Must come after the inflate, since setupRecycler looks up the RecyclerView in rootView.
        setupRecycler();

        return rootView;
    }

    /**
     * getItemViewType, onCreateViewHolder and onBindViewHolder share the type numbers 0, 1 and 2,
     * so each bind method gets the holder class it casts to.
     */
    public class TocAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context mContext;
        private List<Object> data;
        private OnItemClickListener clickListener;

        /**
         * Uses the same view ids as TocItemViewHolder; the separate class only lets bindIconItem
         * and bindTocItem cast to distinct types.
         */
        protected class IconItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView title;

            public IconItemViewHolder(View itemView) {
                super(itemView);
                this.icon = itemView.findViewById(R.id.icon_tocitem);
                this.title = itemView.findViewById(R.id.title_tocitem);
            }

        }

        protected class TocItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView title;

            public TocItemViewHolder(View itemView) {
                super(itemView);
                this.icon = itemView.findViewById(R.id.icon_tocitem);
                this.title = itemView.findViewById(R.id.title_tocitem);
            }
        }

        /**
         * Keeps no view references; the row is just the inflated ad layout, and bindInlineAd sets
         * nothing.
         */
        protected class AdViewHolder extends RecyclerView.ViewHolder {

            public AdViewHolder(View itemView) {
                super(itemView);
            }
        }

        public TocAdapter(Context context, List<Object> data) {
            this.mContext = context;
            this.data = data;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            int viewType = getItemViewType(i);
            if (viewType == 2) {
                bindInlineAd(viewHolder, i);
            } else if (viewType == 1) {
                bindIconItem(viewHolder, i);
            } else {
                bindTocItem(viewHolder, i);
            }
        }

        public void bindInlineAd(RecyclerView.ViewHolder viewHolder, int i) {
        }

        /**
         * Rows whose object is not a JSONObject stay unbound. The image is looked up by the item's
         * stored menu index, not by position i, because ad rows shift positions: in the order ad1,
         * e0, e1, e2, position 1 still shows menu entry 0's image.
         */
        public void bindTocItem(RecyclerView.ViewHolder viewHolder, int i) {
            Object value = this.data.get(i);

            if (!(value instanceof JSONObject)) {
                return;
            }

            TocItemViewHolder holder = (TocItemViewHolder) viewHolder;
            int[] drawableIds = { R.drawable.icon_hires, R.drawable.screen1, R.drawable.screen2, R.drawable.feature };
            // Example: position 5 uses drawableIds[1].
            int index = i % drawableIds.length;

            if (AdCodeTable.getBoolean("control_crash", false)) {

                bitmaps.add(BitmapFactory.decodeResource(getResources(), drawableIds[index]));
            }

            final JSONObject item = (JSONObject) value;

            try {
                holder.title.setText(item.getString("title"));

                String url = TocFragment.getImageUrl(item.getInt("index"));

                // Glide center-crops the image and loads it at 300 by 250.
                Glide.with(this.mContext).load(url).apply(new RequestOptions().centerCrop().override(300, 250))
                        .into(holder.icon);

                // Each bind sets a new click listener, replacing the one a recycled holder had for
                // its previous item; clickListener is read at click time.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(v, item);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * If title or icon_url is missing, getString throws, the exception is logged and the
         * remaining steps are skipped.
         */
        public void bindIconItem(RecyclerView.ViewHolder viewHolder, int i) {
            Object value = this.data.get(i);

            if (!(value instanceof JSONObject)) {
                return;
            }

            IconItemViewHolder holder = (IconItemViewHolder) viewHolder;

            final JSONObject item = (JSONObject) value;
            try {
                holder.title.setText(item.getString("title"));
                // Making the icon visible here means the row shows it whatever visibility the
                // layout starts with.
                holder.icon.setVisibility(View.VISIBLE);
                String icon_url = item.getString("icon_url");
                Glide.with(this.mContext).load(icon_url).apply(new RequestOptions().centerCrop().override(300, 250))
                        .into(holder.icon);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(v, item);
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return this.data.size();
        }

        @Override
        public int getItemViewType(int position) {

            Object value = this.data.get(position);
            if (value instanceof JSONObject) {
                JSONObject item = (JSONObject) value;
                if (item.has("index")) {
                    return 0;
                }
                if (item.has("icon_url")) {
                    return 1;
                }
                if (item.has("view_id")) {
                    return 2;
                }
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // The setting is read again for each holder created. Types 0 and 1 share the same row
            // layout, and an unrecognised value keeps the 100_100 resources.
            String layout = AdCodeTable.getString("wdatalist_layout","100_100");

            int ad_item_resource =  R.layout.ad_item_100_100;
            int toc_item_resource =R.layout.toc_item_100_100;

            if(layout.compareToIgnoreCase("100_100") == 0) {
                ad_item_resource =R.layout.ad_item_100_100;
                toc_item_resource=R.layout.toc_item_100_100;
            } else if(layout.compareToIgnoreCase("300_250_textoverlay") == 0) {
                ad_item_resource =R.layout.ad_item_300_250;
                toc_item_resource=R.layout.toc_item_300_250;
            } else if(layout.compareToIgnoreCase("300_250_textbottom") == 0) {
                ad_item_resource =R.layout.ad_item_300_250;
                toc_item_resource=R.layout.toc_item_300_250_text_bottom;
            } else if(layout.compareToIgnoreCase("50_50") == 0) {
                ad_item_resource =R.layout.ad_item_50_50;
                toc_item_resource=R.layout.toc_item_50_50;
            }
            if (viewType == 2) {
                View view = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(ad_item_resource, viewGroup, false);

                return new AdViewHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(toc_item_resource, viewGroup, false);

                return new IconItemViewHolder(view);
            } else {
                View view = LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(toc_item_resource, viewGroup, false);

                return new TocItemViewHolder(view);
            }
        }
    }
}
