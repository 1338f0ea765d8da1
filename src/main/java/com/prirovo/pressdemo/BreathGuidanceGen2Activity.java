/*
 * Runs a four-page breathing-technique walkthrough in a ViewPager. Each Next press advances a
 * page, and the button stays disabled for five seconds while a progress bar fills. The pager
 * listener and advance() share pageIndex. On the last page the button label changes, and the next
 * click hands off to AppUtils.startBreathTest. Page fragments get a 1-based section number in
 * their arguments and index their 0-based text, title and icon arrays with it.
 */
package com.prirovo.pressdemo;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class BreathGuidanceGen2Activity extends AppCompatActivity {

    /**
     * Current page, written by the pager listener and by advance().
     */
    int pageIndex = 0;
    Button nextButton;
    ViewPager viewPager;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show layout and wait till OnNext is clicked
        setContentView(R.layout.activity_breath_guidance_gen_2);

        nextButton = (Button) this.findViewById(R.id.breath_guide_btn);
        progressBar = this.findViewById(R.id.breath_guide_wait_pb);
        Gen2SectionsPagerAdapter mSectionsPagerAdapter = new Gen2SectionsPagerAdapter(getSupportFragmentManager());

        // Started before the pager is set up, so the first page's button is locked too.
        startCountdown();

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container_gen2);
        viewPager.setAdapter(mSectionsPagerAdapter);
        viewPager.setCurrentItem(pageIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageIndex = position;

            }

            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
                // Index 3 is the last page; its label uses literal text, while the other pages use
                // the button_next resource.
                if(position == 3)
                    nextButton.setText("Let's take a real test");
                else
                    nextButton.setText(R.string.button_next);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        nextButton.setOnClickListener(view -> {

            advance(view);
        });
    }

    private void advance(View view) {
        // The index is incremented before the bounds check. On page 3 a click makes it 4 and
        // launches the test; on page 1 it makes 2, scrolls and relocks the button.
        pageIndex++;


        if (pageIndex >= 4) {
            // Move on to next activity
            AppUtils.startBreathTest(BreathGuidanceGen2Activity.this, false);
        } else {
            if (pageIndex > 0 ) {
                viewPager.setCurrentItem(pageIndex,true);
                // Only button-driven advances restart the lock; pages reached by swiping go
                // through the listener, which does not call startCountdown.
                startCountdown();
            }
        }
    }

    /**
     * Resets the bar to 0 and disables the button, then runs a five-second timer that fills the
     * bar and re-enables the button when it finishes. The started timer is returned.
     */
    public CountDownTimer startCountdown(){

        progressBar.setProgress(0);
        nextButton.setEnabled(false);

        long millsLength = 5000;

        // A 1 ms interval asks for ticks as often as the main thread can deliver them, which keeps
        // the bar smooth.
        CountDownTimer cdt = new CountDownTimer(millsLength, 1 ) {
            public void onTick(long millsUntilFinished) {
                // Long arithmetic before the int cast: with 3750 ms left, 3750*100/5000 = 75, so
                // progress is 25.
                int progress = (int) (100 - (millsUntilFinished * 100 / millsLength));
                progressBar.setProgress(progress);

            }
            public void onFinish() {
                // Set explicitly because the last tick can land just short of 100.
                progressBar.setProgress(100);
                nextButton.setEnabled(true);
            }
        };

        cdt.start();

        return cdt;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class Gen2SectionsPagerAdapter extends FragmentPagerAdapter {

        public Gen2SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public CharSequence getPageTitle(int position) {

            // Every page gets the same title.
            return "Breath Technique";
        }

        @Override
        public Fragment getItem(int position) {
            // get item based on position
            return Gen2SectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Four pages, matching the four entries in each fragment array.
            return 4;
        }
    }

    public static class Gen2SectionFragment extends Fragment {

        ImageView image;

        String[] bodies;
        String[] titles;
        /**
         * Slot 0 is 0 because the first page hides its image.
         */
        int[] icons = new int[]{0,R.drawable.ic_seat, R.drawable.ic_breathing_lines, R.drawable.ic_soup};

        public static Gen2SectionFragment newInstance(int sectionNumber) {
            Gen2SectionFragment fragment = new Gen2SectionFragment();
            Bundle args = new Bundle();
            // Set any arguments
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Unlike the icon array, bodies and titles have no placeholder: entries 0–3 map
            // directly to pages 0–3.
            bodies = new String[]{
                    getResources().getString(R.string.breath_guide_technique_gen2_1_text),
                    getResources().getString(R.string.breath_guide_technique_gen2_2_text),
                    getResources().getString(R.string.breath_guide_technique_gen2_3_text),
                    getResources().getString(R.string.breath_guide_technique_gen2_4_text)
            };

            titles = new String[]{
                    getResources().getString(R.string.breath_guide_technique_gen2_1_title),
                    getResources().getString(R.string.breath_guide_technique_gen2_2_title),
                    getResources().getString(R.string.breath_guide_technique_gen2_3_title),
                    getResources().getString(R.string.breath_guide_technique_gen2_4_title)
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Get the arguments back
            int index = 0;
            View rootView = inflater.inflate(R.layout.fragment_breath_guide_gen2, container, false);

            // Section 1 becomes index 0, selecting the first body, title and icon.
            index = getArguments().getInt("section_number") - 1;
            Log.d("FM","\u2660 Section " + index);

            RelativeLayout breathScreen = rootView.findViewById(R.id.breath_guide_screens);
            breathScreen.setVisibility(View.VISIBLE);

            TextView main = rootView.findViewById(R.id.breath_guide_txt);
            // Html.fromHtml lets the string resources carry inline markup, which is rendered as
            // styled text.
            main.setText(Html.fromHtml(bodies[index]));

            TextView title = rootView.findViewById(R.id.breath_guide_title);
            title.setVisibility(View.VISIBLE);

            TextView title2 = rootView.findViewById(R.id.breath_guide_txt2);
            title2.setVisibility(View.VISIBLE);
            // The per-page title goes into breath_guide_txt2; breath_guide_title is only made
            // visible, and its text comes from the layout.
            title2.setText(Html.fromHtml(titles[index]));

            image = rootView.findViewById(R.id.breath_guide_img);
            image.setVisibility(View.VISIBLE);
            image.setBackgroundResource(icons[index]);

            // Runs after the background is set, so the first page ends up with no image regardless
            // of icons[0].
            if(index == 0)
                image.setVisibility(View.GONE);

            return rootView;
        }

    }


}
