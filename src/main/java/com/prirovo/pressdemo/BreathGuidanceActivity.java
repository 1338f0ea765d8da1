/*
 * Runs a five-page breathing-technique walkthrough in a ViewPager: page 0 is an intro splash and
 * pages 1–4 each show a title, text and icon. The pager listener and the Next button share
 * pageIndex. Page changes update the button label and four dot indicators. Clicking past the last
 * page hands off to AppUtils.startBreathTest. Each page fragment receives a 1-based section number
 * through its arguments and converts it back to a 0-based index into arrays whose slot 0 is an
 * empty placeholder for the intro page.
 */
package com.prirovo.pressdemo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class BreathGuidanceActivity extends AppCompatActivity {

    /**
     * Current page, written by the pager listener and by advance(); starting at 0 puts the intro
     * page first.
     */
    int pageIndex = 0;
    Button nextButton;
    ViewPager viewPager;
    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;
    ImageView[] dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show layout and wait till OnNext is clicked
        setContentView(R.layout.activity_breath_guidance);

        nextButton = (Button) this.findViewById(R.id.breath_guide_btn);
        dot1 = this.findViewById(R.id.dot_1);
        dot2 = this.findViewById(R.id.dot_2);
        dot3 = this.findViewById(R.id.dot_3);
        dot4 = this.findViewById(R.id.dot_4);
        // Array order matters: updateDots treats dots[i] as the indicator for page i+1.
        dots = new ImageView[]{dot1,dot2,dot3,dot4};
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());



        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mSectionsPagerAdapter);
        viewPager.setCurrentItem(pageIndex);
        // Position 0 makes updateDots hide every dot, so the intro page opens without indicators.
        updateDots(pageIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager calls this repeatedly during a drag with the first visible page, so
                // pageIndex and the dots follow the finger before a page settles.
                pageIndex = position;
                updateDots(position);
            }

            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
                // Labels by page: 0 gets the "lets go" text, 1 and 3 the "next tip" text, and 2
                // and 4 the "got it" text.
                if(position == 0)
                    nextButton.setText(R.string.breath_guide_btn_lets_go);
                else if(position == 1 || position == 3)
                    nextButton.setText(R.string.breath_guide_btn_next_tip);
                else
                    nextButton.setText(R.string.breath_guide_btn_got_it);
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
        // The index is incremented before the bounds check. On page 4 a click makes it 5 and
        // launches the breath test; on page 2 it makes 3 and scrolls.
        pageIndex++;


        // Five is the adapter's page count, so reaching it means the last page was already
        // showing.
        if (pageIndex >= 5) {
            // Move on to next activity
            AppUtils.startBreathTest(BreathGuidanceActivity.this, false);
        } else {
            if (pageIndex > 0 ) {
                // Smooth scrolling triggers onPageSelected, which refreshes the button label for
                // the new page.
                viewPager.setCurrentItem(pageIndex,true);
                updateDots(pageIndex);
            }
        }
    }

    /**
     * Position 0 hides all dots. Any other position shows them and fills only dot position-1. For
     * position 3, dots[2] gets the full drawable and the other three get the empty one.
     */
    private void updateDots(int position) {

        if(position==0){
            for(ImageView dot: dots)
                dot.setVisibility(View.GONE);
        }else{
            for(ImageView dot: dots)
                dot.setVisibility(View.VISIBLE);
            for(int i = 0; i < dots.length ; i ++){
                dots[i].setBackgroundResource( (i+1 == position) ? R.drawable.ic_dot_full_blue : R.drawable.ic_dot_empty_blue);
            }
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Titles for positions 0–4 come from string resources; any other position yields null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.breath_guide_intro_title);
                case 1:
                    return getResources().getString(R.string.breath_guide_technique_1_title);
                case 2:
                    return getResources().getString(R.string.breath_guide_technique_2_title);
                case 3:
                    return getResources().getString(R.string.breath_guide_technique_3_title);
                case 4:
                    return getResources().getString(R.string.breath_guide_technique_4_title);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // get item based on position
            return BreathSectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One intro page plus four technique pages.
            return 5;
        }
    }

    public static class BreathSectionFragment extends Fragment {

        ImageView image;

        String[] titles;
        String[] texts;
        /**
         * Indexed by 0-based page; slot 0 is 0 because the intro page never sets an icon.
         */
        int[] icons = new int[]{0,R.drawable.ic_seat, R.drawable.ic_breathing_lines, R.drawable.ic_soup, R.drawable.ic_breath_big};

        /**
         * The section number travels in the arguments Bundle, which the fragment framework keeps
         * when it recreates the fragment.
         */
        public static BreathSectionFragment newInstance(int sectionNumber) {
            BreathSectionFragment fragment = new BreathSectionFragment();
            Bundle args = new Bundle();
            // Set any arguments
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Built in onCreate because getResources needs the fragment attached to a context. The
            // empty first entry keeps indices aligned with pages.
            titles = new String[]{
                "",
                getResources().getString(R.string.breath_guide_technique_1_title),
                getResources().getString(R.string.breath_guide_technique_2_title),
                getResources().getString(R.string.breath_guide_technique_3_title),
                getResources().getString(R.string.breath_guide_technique_4_title)
            };

            texts = new String[]{
                    "",
                    getResources().getString(R.string.breath_guide_technique_1_text),
                    getResources().getString(R.string.breath_guide_technique_2_text),
                    getResources().getString(R.string.breath_guide_technique_3_text),
                    getResources().getString(R.string.breath_guide_technique_4_text)
            };

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Get the arguments back
            int index = 0;
            // attachToRoot is false because the ViewPager adds the returned view itself.
            View rootView = inflater.inflate(R.layout.fragment_breath_guide, container, false);

            RelativeLayout splash = rootView.findViewById(R.id.intro_screen);
            RelativeLayout breathScreen = rootView.findViewById(R.id.breath_guide_screens);

            // Converts back to 0-based: section 3 gives index 2, selecting the second technique's
            // title, text and icon.
            index = getArguments().getInt("section_number") - 1;
            Log.d("FM","\u2660 Section " + index);

            // The splash and technique layouts are exclusive: page 0 shows only the splash, and
            // every other page shows only the technique screen.
            splash.setVisibility( index == 0 ? View.VISIBLE : View.GONE);
            breathScreen.setVisibility( index == 0 ? View.GONE : View.VISIBLE);

            // Skips page 0, whose array slots hold only placeholders.
            if (index > 0) {
                TextView textView = (TextView) rootView.findViewById(R.id.breath_guide_title);
                textView.setText(titles[index]);

                textView = (TextView) rootView.findViewById(R.id.breath_guide_txt);
                textView.setText(texts[index]);

                image = (ImageView) rootView.findViewById(R.id.breath_guide_img);
                image.setBackgroundResource(icons[index]);
            }

            return rootView;
        }

    }

}
