/*
 * Hosts a swipeable wizard: a ViewPager filled by WizardPagerAdapter, with a CirclePageIndicator
 * bound to the same pager so its dots follow the current page.
 */
package it.fenbetra.mycars.Activities.Wizard;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.fenbetra.mycars.R;

public class Wizard extends FragmentActivity {
    WizardPagerAdapter pagerAdapter;
    ViewPager pager;
    PageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);

        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pagerWizard);
        pager.setAdapter(pagerAdapter);

        // setViewPager reads the page count from the pager's adapter, so the adapter has to be set
        // first.
        pageIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        pageIndicator.setViewPager(pager);
    }
}
