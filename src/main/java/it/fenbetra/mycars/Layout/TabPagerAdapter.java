/*
 * Feeds a fixed array of page fragments and titles to a view pager and tracks which fragment
 * instance currently fills each position. instantiateItem may return a fragment the
 * FragmentManager restored instead of the one in pages. getFragment therefore returns that live
 * instance.
 */
package it.fenbetra.mycars.Layout;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public final class TabPagerAdapter extends FragmentPagerAdapter {

    private int count;
    private Fragment[] pages;
    private CharSequence[] titles;
    public SparseArray<Fragment> fragments = new SparseArray<>();

    public TabPagerAdapter(FragmentManager fm, Fragment[] pages, CharSequence[] titles, Bundle savedInstanceState) {
        super(fm);
        this.titles = titles;
        // The page count is fixed here, and titles needs at least that many entries or
        // getPageTitle throws.
        count = pages.length;
        this.pages = pages;

        // On restore, every page fragment is passed the same saved bundle through setArguments.
        if (savedInstanceState != null) {
            for (Fragment f : this.pages) {
                f.setArguments(savedInstanceState);
            }
        }
    }

    @Override
    public final Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its manager holds no fragment for the position
        // yet.
        return pages[position];
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // fragments keeps the fragment returned for a position until destroyItem removes
        // it. getFragment returns null for positions not currently held.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public final Fragment getFragment(int position) {
        return fragments.get(position);
    }

}
