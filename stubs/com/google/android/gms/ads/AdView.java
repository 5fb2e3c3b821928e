// Stand-in for the Google Mobile Ads (AdMob) banner view: no ad service, a load always succeeds
// (reported on the main looper) and the view shows a plain grey box labelled "Advertisement".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * loadAd ignores the request, the ad unit id and the ad size, so it loads without either being
 * set. The real AdView throws unless the size and unit id are set before loading.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            removeAllViews();
            setBackgroundColor(Color.LTGRAY);
            TextView label = new TextView(getContext());
            label.setText("Advertisement");
            label.setTextColor(Color.DKGRAY);
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            int width = resolveSize(Math.round(adSize.widthDp * density), widthMeasureSpec);
            int height = resolveSize(Math.round(adSize.heightDp * density), heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
