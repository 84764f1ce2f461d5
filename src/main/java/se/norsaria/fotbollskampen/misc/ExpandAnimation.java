package se.norsaria.fotbollskampen.misc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Grows or shrinks a view inside a LinearLayout by animating its layout weight from one value to
 * another. The view's layout params must be LinearLayout.LayoutParams.
 */
public class ExpandAnimation extends Animation {

    private View view;
    private float from;
    private float to;

    public ExpandAnimation(View view, float from, float to) {
        this.view = view;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = from + (to - from) * interpolatedTime;
        view.requestLayout();
    }
}
