// Stand-in for the ad SDK's banner view: a plain solid box where the banner would be.
package com.qualarel.ads.bannerAd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PTAdAdView extends View {

    public PTAdAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(255, 193, 7));
    }
}
