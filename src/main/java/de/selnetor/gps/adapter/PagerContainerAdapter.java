package de.selnetor.gps.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view in the report layouts that holds the report's ViewPager, its one child.
 */
public class PagerContainerAdapter extends FrameLayout {

    private ViewPager mPager;

    public PagerContainerAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return mPager;
    }
}
