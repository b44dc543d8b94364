package com.qualarel.rxlib.wdata;

import android.view.View;

/**
 * Told of a click on a list row, with the row's item.
 */
public interface OnItemClickListener {
    void onItemClick(View view, Object obj);
}
