/*
 * Shows a list of skin file names in a RecyclerView, each row holding a preview image loaded by
 * Glide from the app's assets under previews/, a readable title and a download button. The raw
 * adapter callbacks cast to and delegate to createSkinViewHolder and bindViewHolder. A click on a
 * row's button passes the unmodified file name to whatever SkinSelectListener is set at that
 * moment.
 */
package com.qualarel.rxlib.wdata;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class SkinAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<String> skinNames = new ArrayList<String>();
    private SkinSelectListener listener;

    public SkinAdapter(Context context, List<String> names) {
        this.mContext = context;
        // The caller's list is kept itself, not copied, so later changes to it show up at the next
        // count or bind.
        this.skinNames = names;
    }

    /**
     * Removes every ".png" and turns underscores into spaces, so "red_dragon.png" becomes "red
     * dragon"; a null name throws a NullPointerException.
     */
    static String toDisplayName(String name) {
        return name.replace(".png","").replace("_", " ");
    }

    protected class SkinViewHolder extends RecyclerView.ViewHolder {

        public ImageView skinIcon;
        public TextView skinTitle;
        public Button downloadButton;

        public SkinViewHolder(View itemView) {
            super(itemView);
            this.skinIcon = itemView.findViewById(R.id.skinIcon);
            this.skinTitle = itemView.findViewById(R.id.skinTitle);
            this.downloadButton = itemView.findViewById(R.id.download);
        }
    }

    public interface SkinSelectListener {
        public void onSkinSelected(String skinName);
    }

    public SkinViewHolder createSkinViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.skin_recycle_item, viewGroup, false);

        return new SkinViewHolder(view);
    }

    public void bindViewHolder(SkinViewHolder viewHolder, int position) {
        final String skinName = this.skinNames.get(position);
        viewHolder.skinTitle.setText(toDisplayName(skinName));
        // The stored name is used unchanged as a file name in the previews asset folder, so it has
        // to include its extension.
        final String assetUrl = "file:///android_asset/previews/" + skinName;
        Glide.with(this.mContext).load(assetUrl).into(viewHolder.skinIcon);
        // The listener field is read when the button is clicked, not when the row is bound, so a
        // listener set after binding still gets the event; with none set the click does nothing.
        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onSkinSelected(skinName);
                }
            }
        });
    }


    public void setListener(SkinSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.skinNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds SkinViewHolder instances.
        bindViewHolder((SkinViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType goes unused.
        return createSkinViewHolder(parent, viewType);
    }
}
