package com.telbeto.limekast.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the subscribe screen: one SubscribeFragment page per channel of the result list.
 */
public class LKViewPager extends ViewPager {

    public LKViewPager(Context context) {
        super(context);
    }

    public LKViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
