// Stand-in for JakeWharton ViewPagerIndicator 2.4.1 com.viewpagerindicator.PageIndicator (not served; built for the old
// support ViewPager). Only the member the app calls, on androidx ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
}
