/*
 * Shows a two-page intro in a pager advanced only by a Next button; the second page reveals and
 * plays an embedded YouTube video. Opening the screen clears the "show tutorial boolean"
 * preference and logs the first page view. The page listener shows or hides the video container,
 * pauses or plays the video and logs the second page view. Each page is the same fragment layout,
 * switched by a section number stored in its arguments.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import app.charts.AnalyticsLogger;

public class DiscoveryStage6WPActivity extends AppCompatActivity {

    /**
     * Only onNextClick changes this; it mirrors the page Next last moved to.
     */
    int pageIndex = 0;

    private SwipeDisabledViewPager pager;
    private Button nextButton;
    private LinearLayout youtubeContainer;

    /**
     * On page 1, the last page, Next opens MainActivity; otherwise it animates forward. From 0 the
     * first tap shows page 2 and the second tap opens MainActivity.
     */
    private void onNextClick(View v) {
        if (pageIndex>=1) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            pageIndex++;
            pager.setCurrentItem(pageIndex,true);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_meal_6wp);

        nextButton = findViewById(R.id.btn_next);
        youtubeContainer = findViewById(R.id.youtube_container);
        // Hidden until page 1 is selected.
        youtubeContainer.setVisibility(View.GONE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set to false each time this screen is created.
        prefs.edit().putBoolean("show tutorial boolean",false).apply();

        DiscoveryStage6WPActivity.SectionsPagerAdapter mSectionsPagerAdapter = new DiscoveryStage6WPActivity.SectionsPagerAdapter(getSupportFragmentManager());

        pager = (SwipeDisabledViewPager) findViewById(R.id.container);
        pager.setAdapter(mSectionsPagerAdapter);
        // Shows page 0 on creation.
        pager.setCurrentItem(pageIndex);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Lets the player view follow this activity's lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Cues the video from 0 s without starting it, so nothing plays until the
                // second page is shown.
                youTubePlayer.cueVideo("wPd0JmA8--0",0);
                youTubePlayer.pause();
            }
        });
        // A second pause request once the player is ready, for the first page.
        youTubePlayerView.getYouTubePlayerWhenReady(YouTubePlayer::pause);

        Bundle bundle = new Bundle();
        bundle.putString("key_swdp_index_type", "DiscoveryIntro1");
        // Logs the first page view here because onPageSelected does not fire for the initial page.
        AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen",bundle);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 hides and pauses the video; page 1 plays it, logs the view and shows it;
                // other positions do nothing.
                switch (position) {
                    case 0: {
                        youtubeContainer.setVisibility(View.GONE);
                        youTubePlayerView.getYouTubePlayerWhenReady(YouTubePlayer::pause);
                        break;
                    }
                    case 1: {
                        Bundle bundle = new Bundle();
                        bundle.putString("key_swdp_index_type", "DiscoveryIntro2");
                        youTubePlayerView.getYouTubePlayerWhenReady(YouTubePlayer::play);
                        AnalyticsLogger.logEventWithBundle("viewed_swdp_index_screen",bundle);
                        youtubeContainer.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.nextButton.setOnClickListener(this::onNextClick);


    }

    public class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public SectionsPagerAdapter (FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {return DiscoveryStage6WPActivity.SectionFragment.newInstance(position+1);
        }

        @Override
        public int getCount() {return 2;}

    }

    public static class SectionFragment extends Fragment {

        /**
         * Stores the 1-based section number in the arguments, so it survives fragment recreation.
         */
        public static SectionFragment newInstance (int sectionNumber){
            final DiscoveryStage6WPActivity.SectionFragment fragment = new DiscoveryStage6WPActivity.SectionFragment();
            final Bundle args = new Bundle();
            args.putInt("section_number",sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            final View rootView = inflater.inflate(R.layout.fragment_discovery_stage, container, false);
            final LinearLayout layout1 = rootView.findViewById(R.id.discovery_stage_screen1);
            final LinearLayout layout2 = rootView.findViewById(R.id.discovery_stage_screen2);

            // Back to 0-based: 0 shows screen 1, any other value shows screen 2.
            int viewPosition = getArguments().getInt("section_number") - 1;
            layout1.setVisibility(viewPosition ==0 ? View.VISIBLE : View.GONE);
            layout2.setVisibility(viewPosition ==0 ? View.GONE : View.VISIBLE);

            return rootView;
        }

        @Override
        public void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
        }

    }
}
