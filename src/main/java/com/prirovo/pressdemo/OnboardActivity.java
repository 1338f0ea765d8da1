/*
 * Runs a four-page onboarding pager. Page 0 is a welcome screen and pages 1 to 3 are content
 * sections, built by a fragment adapter. The next button and swipes both move the pager, and the
 * page-change listener keeps currentPage, three progress dots, the next button's label and
 * visibility, and a log-in/sign-up container in step. Leaving goes to the main screen,
 * authentication, or sign-up, and each route finishes this activity. Opening the screen also
 * records in shared preferences that onboarding has been shown.
 */
package com.prirovo.pressdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.charts.AnalyticsLogger;
import app.firmware.ActivityHooks;

public class OnboardActivity extends androidx.appcompat.app.AppCompatActivity {

    private ViewPager pager;

    private AppCompatButton nextButton;
    ImageView firstIndicator;
    ImageView secondIndicator;
    ImageView thirdIndicator;
    ImageView[] indicators;
    /**
     * Pager position, 0 to 3. It is updated both by onNextClicked and by onPageSelected, so taps
     * and swipes leave the same value.
     */
    int currentPage = 0;

    /**
     * On the last page (index 3) this logs the finish event and leaves. Otherwise it advances one
     * page with smooth scrolling, and the pager's onPageSelected then refreshes the dots and
     * buttons.
     */
    private void onNextClicked(View view) {
        if (currentPage >= 3) {
            // Tap next on the last page - sign in as new user or log in as existing user
            AnalyticsLogger.logEvent("pressed_onboard_finished");
            navigateAfterOnboarding();
        }
        else {
            // Not the last page - update next to the next page
            currentPage++;
            pager.setCurrentItem(currentPage, true);
        }
    }

    /**
     * Page 0 hides all three dots. Page n shows them and marks the first n as selected. For
     * example, index 2 selects dots 0 and 1 and leaves dot 2 unselected, while index 3 selects all
     * three.
     */
    private void updateIndicators(int index) {
        if (index == 0) {
            for (ImageView view : indicators) {
                view.setVisibility(View.GONE);
            }
        } else {
            for (ImageView view : indicators) {
                view.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i<indicators.length; i++) {
                indicators[i].setBackgroundResource(i+1 <= index ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
            }

        }
    }

    private boolean isAuthenticated()
    {
        CustomApplication app = (CustomApplication) (getApplicationContext());
        return app.isLoggedIn();
    }

    /**
     * Logged-in users go to the main screen and everyone else to authentication. Finishing
     * afterwards removes onboarding from the back stack.
     */
    private void navigateAfterOnboarding() {

        // Depending on user is logged in or had logged in, navigate to Authenticate or Main Activity screen
        if (isAuthenticated()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, AuthenticateActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void goToSignup() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set status bar colour
        Window window = this.getWindow();
        // Lets the content draw under the status bar while keeping stable insets; the bar is then
        // coloured with blackTransScreen.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.blackTransScreen));

        setContentView(R.layout.activity_onboard_new);

        // Update the shared prefs
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        // Onboarding is marked as seen as soon as the screen opens, not when it is completed;
        // apply writes the value asynchronously.
        editor.putBoolean("onboarding 1st time", false);
        editor.apply();

        OnboardPagerAdapter pagerAdapter = new OnboardPagerAdapter(getSupportFragmentManager());

        // Add the indicators
        nextButton = (AppCompatButton) findViewById(R.id.next_btn);
        firstIndicator = (ImageView) findViewById(R.id.welcome_indicator_0);
        secondIndicator = (ImageView) findViewById(R.id.welcome_indicator_1);
        thirdIndicator = (ImageView) findViewById(R.id.welcome_indicator_2);
        indicators = new ImageView[] {
                firstIndicator, secondIndicator, thirdIndicator
        };

        pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        // The page listener is added only after this line, so setting the first page fires no
        // onPageSelected, and the dots for page 0 are set by hand here.
        pager.setCurrentItem(currentPage);
        updateIndicators(currentPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // This runs for swipes and for the programmatic moves from onNextClicked, and it
                // is where currentPage and the bottom controls are kept in step.
                AnalyticsLogger.logEvent("viewed_onboard_activity_" + position);
                currentPage = position;
                updateIndicators(position);

                switch(position) {
                    case 0:
                        Log.d("ONBOARDING", "PAGE 1");
                        break;
                    case 1:
                        Log.d("ONBOARDING", "PAGE 2");
                        break;
                    case 2:
                        Log.d("ONBOARDING", "PAGE 3");
                        break;
                    case 3:
                        Log.d("ONBOARDING", "PAGE 4");
                        break;
                }

                // Only show sign-in / log-in buttons on fourth page
                LinearLayout signInLogInContainer = (LinearLayout)findViewById(R.id.sign_in_up_container);
                // On the fourth page the next button gives way to the log-in and sign-up buttons.
                // On page 0, next is labelled as the start button.
                signInLogInContainer.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
                nextButton.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
                nextButton.setText(position == 0 ? R.string.welcome_screen_start : R.string.onboarding_next_text);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton.setOnClickListener((View v) -> {
            onNextClicked(v);
        });

        AppCompatButton logInButton = (AppCompatButton)findViewById(R.id.log_in_btn);
        AppCompatButton signInButton = (AppCompatButton)findViewById(R.id.sign_in_btn);

        // Log in shares navigateAfterOnboarding, so a user who is already logged in goes straight
        // to the main screen.
        logInButton.setOnClickListener((View v ) -> {
            onLogInClicked(v);
        });

        signInButton.setOnClickListener((View v ) -> {
            onSignInClicked(v);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_onboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHooks.onActivityResumed(this);


    }

    private void onLogInClicked(View view) {
        navigateAfterOnboarding();
    }

    private void onSignInClicked(View view) {
        goToSignup();
    }

    /**
     * A {@link androidx.fragment.app.FragmentPagerAdapter} that returns a page corresponding to
     * one of the sections/tabs/pages.
     */
    public class OnboardPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public OnboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Section numbers are one-based here, and the fragment turns them back into zero-based
            // ones, so a fragment's section index equals its pager position.
            return OnboardPageFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Four pages: the welcome page and three sections. The index-3 checks in onNextClicked
            // and onPageSelected depend on this count.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 3 fall through to null.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.onboarding_section_title_1);
                case 1:
                    return getResources().getString(R.string.onboarding_section_title_2);
                case 2:
                    return getResources().getString(R.string.onboarding_section_title_3);

                case 3:
                    return "Test";
            }
            return null;
        }
    }


    /**
     * A fragment showing one onboarding section.
     */
    public static class OnboardPageFragment extends Fragment {

        /**
         * Indexed by zero-based section. Slot 0 is an empty placeholder, so sections 1 to 3 line
         * up with their titles, bodies and images.
         */
        String[] sectionTitles;
        String[] sectionBodies;
        int[] sectionBackgrounds = {
                R.drawable.blank_png,
                R.drawable.ic_science,
                R.drawable.ic_personalized,
                R.drawable.ic_convenient};

        ImageView sectionImage;

        /**
         * The section number travels in the arguments bundle rather than a field, so the framework
         * restores it when it recreates the fragment.
         */
        public static OnboardPageFragment newInstance(int sectionNumber) {
            OnboardPageFragment fragment = new OnboardPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private void bindSection(View rootView, int sectionNumber) {

            // Hide the non-welcome content of the view if on the welcome screen

            LinearLayout contentViews = (LinearLayout) rootView.findViewById(R.id.welcome_screens_2_and_3);
            // Only section zero would hide the content block, but onCreateView calls this method
            // only for sections above zero.
            contentViews.setVisibility(sectionNumber == 0 ? View.GONE : View.VISIBLE);

            // Update views of the page
            TextView sectionTitleTv = (TextView) rootView.findViewById(R.id.section_title);
            sectionTitleTv.setText(sectionTitles[sectionNumber]);

            TextView sectionBodyTv = (TextView) rootView.findViewById(R.id.section_body);
            sectionBodyTv.setText(sectionBodies[sectionNumber]);

            sectionImage = (ImageView) rootView.findViewById(R.id.section_img);
            sectionImage.setBackgroundResource(sectionBackgrounds[sectionNumber]);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These arrays are filled in onCreate, which runs before onCreateView, so bindSection
            // finds them ready.
            sectionTitles = new String[] { "",
                    getResources().getString(R.string.onboarding_section_title_1),
                    getResources().getString(R.string.onboarding_section_title_2),
                    getResources().getString(R.string.onboarding_section_title_3)};
            sectionBodies = new String[] {
                    "",
                    getResources().getString(R.string.onboarding_section_body_1),
                    getResources().getString(R.string.onboarding_section_body_2),
                    getResources().getString(R.string.onboarding_section_body_3)
            };

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Without arguments there is no section number, so no view is created.
            if (getArguments() == null) {
                return null;
            }

            // A missing key would read as 0 and give -1, which picks the welcome layout.
            // newInstance always sets the key.
            int sectionNumber = getArguments().getInt("section_number") - 1;

            // Section 0 uses the welcome layout and is left unbound. Sections 1 to 3 use the
            // content layout, and bindSection fills in their title, body and image.
            int layoutId = sectionNumber > 0 ?
                    R.layout.fragment_onboard_new :
                    R.layout.fragment_onboard_welcome;

            View rootView = inflater.inflate(layoutId, container, false);
            Log.d("FM", "\u2660 Section " + sectionNumber);
            if (sectionNumber > 0) {
                bindSection(rootView, sectionNumber);
            }

            return rootView;
        }
    }
}
