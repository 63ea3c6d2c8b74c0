/*
 * Builds a pager from the subclass's page resources: the adapter inflates one view per position,
 * fills in image, title and message, and shows the start button, wired to onStartClick, only on
 * the last page. A page-change listener redraws the dot indicator on every selection, and onCreate
 * draws it once for the starting page. setCustomTheme runs before super.onCreate. The layout is
 * set before the indicator and pager ids are looked up, since those views live in that layout.
 */
package com.zalvono.sylib.ui3.wizard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvono.livecam.R;

/**
 * Pages through getWizardResArray() (image, title, message) in the pager, shows the page position
 * in the indicator, and ends with a start button that calls onStartClick.
 */
public abstract class AbsWizardActivity extends FragmentActivity {

    /**
     * Called before the content is created, for window features and the theme.
     */
    public abstract void setCustomTheme();

    public abstract WizardResource[] getWizardResArray();

    public abstract int getIndicatorResId();

    public abstract int getPagerResId();

    public abstract void onStartClick(View view);

    // For links in page text; the base class does not call it.
    public abstract void onLinkAction(View view, String link);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and themes must be applied before the content view exists, so this call
        // comes before both super.onCreate and setContentView.
        setCustomTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sylib_wizard);
        final WizardResource[] pages = getWizardResArray();
        final TextView indicator = findViewById(getIndicatorResId());
        ViewPager pager = findViewById(getPagerResId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Inflated without attaching because addView below adds it; the view itself is
                // returned as the key object, matching the identity check in isViewFromObject.
                View page = getLayoutInflater().inflate(R.layout.sylib_wizard_page, container, false);
                WizardResource res = pages[position];
                ((ImageView) page.findViewById(R.id.wizard_page_image)).setImageResource(res.image);
                ((TextView) page.findViewById(R.id.wizard_page_title)).setText(res.title);
                ((TextView) page.findViewById(R.id.wizard_page_message)).setText(res.message);
                // With a single page, that page is also the last one and gets the button.
                if (position == pages.length - 1) {
                    View start = page.findViewById(R.id.wizard_page_start);
                    start.setVisibility(View.VISIBLE);
                    start.setOnClickListener(AbsWizardActivity.this::onStartClick);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes the view that instantiateItem added when the pager drops that page.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(indicator, position, pages.length);
            }
        });
        // onPageSelected does not fire for the initial page, so the indicator is drawn here as
        // well.
        showPosition(indicator, pager.getCurrentItem(), pages.length);
    }

    /**
     * One dot a page, the current one filled: "○ ● ○" on the second of three.
     */
    private static void showPosition(TextView indicator, int position, int count) {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Four pages at position 0 give "● ○ ○ ○"; zero pages give empty text.
            dots.append(i == 0 ? "" : " ").append(i == position ? '\u25CF' : '\u25CB');
        }
        indicator.setText(dots);
    }
}
