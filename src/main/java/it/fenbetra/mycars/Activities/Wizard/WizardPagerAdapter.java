/*
 * Supplies the wizard's pages to the ViewPager: getItem creates a new fragment for a position, and
 * getCount fixes the number of positions at pageCount. FragmentPagerAdapter keeps the fragments it
 * has created in the fragment manager and calls getItem only for a page that has no fragment yet.
 */
package it.fenbetra.mycars.Activities.Wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import it.fenbetra.mycars.R;

final class WizardPagerAdapter extends FragmentPagerAdapter {
        // The number of views
        private int pageCount = 2;

        public WizardPagerAdapter(FragmentManager fm) {
                super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
                // Position 0 gives the first page, and every other position gives the second.
                if (position == 0) {
                        return new WizardFirstPageFragment();
                } else {
                        return new WizardSecondPageFragment();
                }
        }

        @Override
        public final int getCount() {
                return pageCount;
        }

        /**
         * Public and static with a default constructor, so the fragment manager can recreate the
         * page after the activity is restored.
         */
        public static final class WizardFirstPageFragment extends Fragment {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                        View view = inflater.inflate(R.layout.wizard_page1, container, false);
                        setHasOptionsMenu(true);
                        return view;
                }
        }

        public static final class WizardSecondPageFragment extends Fragment {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                        View view = inflater.inflate(R.layout.wizard_page1, container, false);
                        setHasOptionsMenu(true);
                        return view;
                }
        }
}
