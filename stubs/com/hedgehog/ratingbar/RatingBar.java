// Stand-in for the hedgehog RatingBar library's RatingBar view, written for this project: a LinearLayout that
// holds one framework android.widget.RatingBar and hands on to it.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private final android.widget.RatingBar bar;
    private OnRatingChangeListener listener;
    private boolean settingStar;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new android.widget.RatingBar(context);
        // Changes made through setStar are not passed on; all others (the user's) are.
        bar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (!settingStar && listener != null) listener.onRatingChange(rating);
        });
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setStar(float starCount) {
        settingStar = true;
        bar.setRating(starCount);
        settingStar = false;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }
}
