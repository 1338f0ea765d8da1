/*
 * Runs the end-of-discovery flow: a three-page pager of numbered fragments, then a final screen
 * swapped in with setContentView. On that screen the user either reports completion or schedules
 * up to four food challenges. After a short delay, the first fragment's FODMAP count picks the
 * path. A count of 4 gives a three-step flow that ends in the completion report; any other count
 * gives a four-step flow that ends in scheduling or in a list of challenges already scheduled.
 * Date and time pickers fill four per-challenge time fields, and each pick is checked against the
 * others for spacing. The next button then turns each nonzero time into a stored challenge with
 * its notifications; static click helpers share state through the instance fields of the activity
 * passed to them.
 */
package com.prirovo.pressdemo;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirovo.pressdemo.DataTypes.Challenge;
import com.prirovo.pressdemo.DataTypes.NotificationType;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.Notifications.ExitStrategy.Delete;
import com.prirovo.pressdemo.Notifications.TriggerStrategy.AlwaysTrigger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.notification.NotificationFactory;
import app.notification.NotificationScheduler;
import app.notification.ScheduledNotification;

import app.fragments.DiscoveryEndFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.database.DiscoveryNotificationDao;
import app.database.ChallengeResultStore;
import app.database.ScheduledChallengeDao;

import app.charts.PlanManager;

public final class DiscoveryDayEndActivity extends AppCompatActivity {
    /**
     * Added to the current time to give the placeholder for any challenge missing from
     * scheduledChallenges, so in showEarliestChallenge that placeholder loses the minimum to any
     * scheduled time below it.
     */
    private final long timeOffset = 94670856000l;
    private SwipeDisabledViewPager viewPager;
    /**
     * FODMAP count read from the current fragment by refreshHeader; the value 4 selects the
     * three-step path here, in updateColorsForPage and on the final screen.
     */
    private int lastFragmentStep;
    private ImageView closeButton;
    private ImageView arrowNext;
    private TextView headerText;
    private ProgressBar progressBar;
    /**
     * These views exist only on the final layout and are looked up in advanceOrShowFinal; the
     * date-pick handlers that write nextButton2 are wired only after that lookup.
     */
    private TextView remindLaterButton;
    private Button nextButton2;
    private LinearLayout nextButtonContainer;
    private TextView buttonText;
    private Button reportButton;
    /**
     * Challenge id to scheduled time, loaded for the current user each time the final screen
     * opens; loadScheduledChallenges reads keys -7 to -10.
     */
    private LinkedHashMap<Integer, Long> scheduledChallenges;
    /**
     * Challenge id to recorded dose; an id present here hides that challenge's picker row in
     * showScheduleFields.
     */
    private LinkedHashMap<Integer, Float> challengeDoses;

    /**
     * Each calendar holds the date and time being picked for one challenge; showScheduleFields
     * sets it to now and the date handlers replace it, keeping the previous hour and minute.
     */
    private Calendar calendarFructose;
    private Calendar calendarLactose;
    private Calendar calendarInulin;
    private Calendar calendarSorbitol;

    /**
     * Chosen challenge times in epoch milliseconds; 0 means nothing was chosen or the last pick
     * was rejected, and both areDatesSpaced and scheduleChallenge skip that value.
     */
    private long fructoseTime;
    private long lactoseTime;
    private long inulinTime;
    private long sorbitolTime;

    /**
     * Pager position, moved only by advanceOrShowFinal; scheduleSelectedChallenges acts only when
     * it is 2.
     */
    private int pageIndex;
    /**
     * Total steps shown in the header, 3 or 4 once refreshHeader has run. The final screen counts
     * as the last step, since the adapter itself has three pages.
     */
    private int pageCount;

    /**
     * Strict comparison, so a time equal to the current millisecond counts as past.
     */
    private final boolean isAfterNow(final long timeInMillis) {
        return timeInMillis > System.currentTimeMillis();
    }

    public final int getPageCount() {
        return pageCount;
    }

    /**
     * The page listener is added after setCurrentItem, so onPageSelected does not fire for the
     * first page; refreshHeader supplies that header instead.
     */
    @Override
    public void onCreate(final Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_discovery_end_6wp);

        nextButtonContainer = findViewById(R.id.btn_next);
        buttonText = findViewById(R.id.button_txt);

        headerText = findViewById(R.id.header_text);
        closeButton = findViewById(R.id.close_button);

        progressBar = findViewById(R.id.progress_bar);

        arrowNext = findViewById(R.id.arrow_next);
        DayPagerAdapter adapter = new DayPagerAdapter(getSupportFragmentManager());

        this.viewPager = (SwipeDisabledViewPager)findViewById(R.id.container);

        viewPager.setAdapter(adapter);

        // pageIndex is 0 on creation, so the pager starts on its first page.
        viewPager.setCurrentItem(pageIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Each page sets its button label, header and progress, with progress rising by 25
                // per page. Position 2 is reached only on the four-step path.
                switch (position) {
                    case 0: {
                        buttonText.setText("Digestive Profile");
                        headerText.setText("1 of " + DiscoveryDayEndActivity.this.getPageCount());
                        progressBar.setProgress(25);
                        return;
                    }
                    case 1: {
                        buttonText.setText("Next");
                        headerText.setText("2 of " + DiscoveryDayEndActivity.this.getPageCount());
                        progressBar.setProgress(50);

                        // On the three-step path page 1 is the last pager page, so reaching it
                        // marks the program complete.
                        if (DiscoveryDayEndActivity.this.getPageCount() == 3) {
                            PlanManager.instance.completeProgram(true);
                        }

                        return;
                    }
                    case 2: {
                        buttonText.setText("Next");
                        headerText.setText("3 of " + DiscoveryDayEndActivity.this.getPageCount());
                        progressBar.setProgress(75);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        // The fragment lookup in refreshHeader depends on the pager having added its current
        // fragment, so it runs 150 ms after onCreate rather than inline.
        new Handler().postDelayed(() -> refreshHeader(DiscoveryDayEndActivity.this), 150);

        closeButton.setOnClickListener(v -> openMainActivity(DiscoveryDayEndActivity.this, v));
        // Each click either moves one page forward or, past the last pager page of the chosen
        // path, replaces the layout with the final screen.
        nextButtonContainer.setOnClickListener(v -> advanceOrShowFinal(DiscoveryDayEndActivity.this, v));
    }

    private static final void refreshHeader(final DiscoveryDayEndActivity activity) {
        // FragmentPagerAdapter tags each fragment it adds with android:switcher:, the container id
        // and the item position, so this finds the fragment on the current page, which is page 0
        // right after onCreate.
        DiscoveryEndFragment frag = (DiscoveryEndFragment)activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + activity.viewPager.getCurrentItem());
        DiscoveryDayEndActivity discoveryDayEndActivity = activity;
        discoveryDayEndActivity.lastFragmentStep = frag.getFodmapCount();

        activity.updateColorsForPage();

        // Example: a count of 4 gives pageCount 3 and the header reads 1 of 3; a count of 2 gives
        // 1 of 4.
        if(discoveryDayEndActivity.lastFragmentStep == 4){
            discoveryDayEndActivity.pageCount = 3;
        } else {
            discoveryDayEndActivity.pageCount = 4;
        }

        // Only the first page's header is set here; later pages get theirs from onPageSelected.
        activity.headerText.setText((Integer.valueOf(1) + " of " + discoveryDayEndActivity.pageCount));
    }

    private static final void openMainActivity(final DiscoveryDayEndActivity activity, final View view) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    private static final void advanceOrShowFinal(final DiscoveryDayEndActivity activity, final View view) {
        // Trace with pageCount 4: clicks move pageIndex from 0 to 1 and from 1 to 2, and the third
        // click shows the final screen as step 4. With pageCount 3 only the move from 0 to 1
        // passes, and the next click shows the final screen as step 3.
        if (activity.pageIndex < activity.pageCount - 2) {
            activity.pageIndex += 1;
            activity.viewPager.setCurrentItem(activity.pageIndex, true);
            return;
        }

        // Replaces the whole view tree; the pager views stay referenced by fields but are no
        // longer shown, and every view below is looked up on the new layout.
        activity.setContentView(R.layout.fragment_discovery_end_screen_final);

        activity.nextButton2 = (Button)activity.findViewById(R.id.btn_next2);
        activity.reportButton = (Button)activity.findViewById(R.id.btn_report);
        activity.remindLaterButton = (TextView)activity.findViewById(R.id.btn_remind_later);

        TextView header = (TextView)activity.findViewById(R.id.screen4_body);
        ImageView closeView = (ImageView)activity.findViewById(R.id.close_button2);
        TextView headerText = (TextView)activity.findViewById(R.id.header_text1);
        ProgressBar progress = (ProgressBar)activity.findViewById(R.id.progress_bar1);
        RelativeLayout finalScreen = (RelativeLayout)activity.findViewById(R.id.final_screen);
        RelativeLayout btnNextContainer = (RelativeLayout)activity.findViewById(R.id.button_next_container);
        RelativeLayout btnReportContainer = (RelativeLayout)activity.findViewById(R.id.report_button_container);
        LinearLayout finalContent = (LinearLayout)activity.findViewById(R.id.final_screen_content);
        LinearLayout completeContent = (LinearLayout)activity.findViewById(R.id.complete_screen_content);

        // Both maps are reloaded each time the final screen opens, for the current user id.
        ScheduledChallengeDao scheduledChallengeDao = new ScheduledChallengeDao();
        activity.scheduledChallenges = scheduledChallengeDao.getScheduledOnMap(AppSettings.getUserId());
        activity.challengeDoses = new ChallengeResultStore().getFoodResults();

        // Three branches. A FODMAP count of 4 shows the completion content with the report button.
        // Otherwise, if challenges are already scheduled, they are listed with a Thanks button. If
        // none are scheduled, the pickers are shown with the option to pick a date later.
        if(activity.lastFragmentStep == 4){
            headerText.setTextColor(activity.getResources().getColor(R.color.white));
            // Step 3 of 3, because the three-step path shows only two pager pages before this
            // screen.
            headerText.setText("3 of 3");
            progress.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(activity.getApplicationContext(), R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            closeView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_close));
            finalScreen.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDay));
            btnNextContainer.setVisibility(View.GONE);
            btnReportContainer.setVisibility(View.VISIBLE);
            finalContent.setVisibility(View.GONE);
            completeContent.setVisibility(View.VISIBLE);
        } else if (activity.scheduledChallenges.size() != 0) {
            // Lists only the challenges already scheduled and names the earliest in the body text.
            activity.loadScheduledChallenges();

            activity.nextButton2.setText("Thanks!");
            btnNextContainer.setVisibility(View.VISIBLE);
            btnReportContainer.setVisibility(View.GONE);
            finalContent.setVisibility(View.VISIBLE);
            completeContent.setVisibility(View.GONE);
            progress.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(activity.getApplicationContext(), R.color.colorPrimaryDay), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            // No challenge is stored for this user, so the body gets the not-scheduled text and
            // the pickers are shown.
            header.setText(activity.getResources().getString(R.string.discovery_end_screen4_not_scheduled));

            // Shows a picker row for each challenge without a recorded dose.
            activity.showScheduleFields();

            activity.nextButton2.setText("I'll pick a date later");
            btnNextContainer.setVisibility(View.VISIBLE);
            btnReportContainer.setVisibility(View.GONE);
            activity.buttonText.setTextColor(R.color.colorPrimaryDay);

            finalContent.setVisibility(View.VISIBLE);
            completeContent.setVisibility(View.GONE);
            progress.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(activity.getApplicationContext(), R.color.colorPrimaryDay), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // All four listeners are attached in every branch, whichever containers that branch hid.
        activity.remindLaterButton.setOnClickListener(remindLater -> goToMainFromRemind(activity, remindLater));

        activity.reportButton.setOnClickListener(reportView -> reportAndFinish(activity, reportView));

        // In the scheduling branch this stores the picked times as challenges before it opens the
        // main screen.
        activity.nextButton2.setOnClickListener(nextButtonView -> saveAndGoMain(activity, nextButtonView));

        closeView.setOnClickListener(closeMainView -> closeToMain(activity, closeMainView));
    }

    /**
     * Shows a read-only row for each scheduled challenge, filled with its formatted time and
     * colored background, and names the earliest challenge in the body text.
     */
    public final void loadScheduledChallenges() {
        // INITIALIZATIONS

        EditText inulin_date = ((EditText) findViewById(R.id.inulin_date));        // FODMAP 7
        EditText lactose_date = ((EditText) findViewById(R.id.lactose_date));      // FODMAP 9
        EditText fructose_date = ((EditText) findViewById(R.id.fructose_date));    // FODMAP 10
        EditText sorbitol_date = ((EditText) findViewById(R.id.sorbitol_date));    // FODMAP 8

        LinearLayout inulin_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_inulin);       // FODMAP 7
        LinearLayout fructose_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_fructose);   // FODMAP 10
        LinearLayout sorbitol_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_sorbitol);   // FODMAP 8
        LinearLayout lactose_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_lactose);     // FODMAP 9

        // Placeholders for challenges missing from the map, so showEarliestChallenge always
        // compares four values.
        Long sc_1 = System.currentTimeMillis()+timeOffset;  // sc_1 ---> scheduled_challenge_1 (inulin)
        Long sc_2 = System.currentTimeMillis()+timeOffset;  // sc_2 ---> scheduled_challenge_2 (fructose)
        Long sc_3 = System.currentTimeMillis()+timeOffset;  // sc_3 ---> scheduled_challenge_3 (sorbitol)
        Long sc_4= System.currentTimeMillis()+timeOffset;   // sc_4 ---> scheduled_challenge_4 (lactose)

        LinearLayout fructose_container = (LinearLayout) findViewById(R.id.fructose_container);
        LinearLayout lactose_container = (LinearLayout) findViewById(R.id.lactose_container);
        LinearLayout inulin_container = (LinearLayout) findViewById(R.id.inulin_container);
        LinearLayout sorbitol_container = (LinearLayout) findViewById(R.id.sorbitol_container);

        // All rows start hidden, and the loop shows only those with an entry.
        fructose_container.setVisibility(View.GONE);
        lactose_container.setVisibility(View.GONE);
        inulin_container.setVisibility(View.GONE);
        sorbitol_container.setVisibility(View.GONE);

        // Walks ids -7, -8, -9 and -10 in that order, mapped by the cases to inulin, sorbitol,
        // lactose and fructose.
        for(int id = -7; id > -11; --id) {
            if (scheduledChallenges.containsKey(id)) {
                switch (id){
                    case -7:
                        inulin_container.setVisibility(View.VISIBLE);
                        inulin_date.setText(AppUtils.formatTime(scheduledChallenges.get(id)));
                        inulin_date_background.setBackground(getResources().getDrawable(R.drawable.rounded_green_background));
                        sc_1 = scheduledChallenges.get(id);
                        break;
                    case -8:
                        sorbitol_container.setVisibility(View.VISIBLE);
                        sorbitol_date.setText(AppUtils.formatTime(scheduledChallenges.get(id)));
                        sorbitol_date_background.setBackground(getResources().getDrawable(R.drawable.rounded_yellow_background));
                        sc_3 = scheduledChallenges.get(id);
                        break;
                    case -9:
                        lactose_container.setVisibility(View.VISIBLE);
                        lactose_date.setText(AppUtils.formatTime(scheduledChallenges.get(id)));
                        lactose_date_background.setBackground(getResources().getDrawable(R.drawable.rounded_blue_background));
                        sc_4 = scheduledChallenges.get(id);
                        break;
                    case -10:
                        fructose_container.setVisibility(View.VISIBLE);
                        fructose_date.setText(AppUtils.formatTime(scheduledChallenges.get(id)));
                        fructose_date_background.setBackground(getResources().getDrawable(R.drawable.rounded_red_background));
                        sc_2 = scheduledChallenges.get(id);
                        break;
                }

                // Called after each id found, so the body text is rewritten until the last found
                // id. Example: with inulin at time T and lactose earlier than T, the text names
                // Inulin after -7 and then Lactose after -9.
                showEarliestChallenge(sc_2, sc_4, sc_1, sc_3);
            }
        }
    }

    /**
     * Takes the minimum of the four times and names the first match in the order inulin, fructose,
     * lactose, so equal times resolve in that order; when none of those three matches, sorbitol is
     * named.
     */
    public final void showEarliestChallenge(long fructose, long lactose, long inulin, long sorbitol){
        TextView bodyText = (TextView)findViewById(R.id.screen4_body);
        long earliest = Math.min(fructose,lactose);
        earliest = Math.min(earliest, inulin);
        earliest = Math.min(earliest, sorbitol);
        if(earliest == inulin){
            bodyText.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Inulin"));
        } else if(earliest == fructose){
            bodyText.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Fructose"));
        } else if(earliest == lactose){
            bodyText.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Lactose"));
        } else {
            bodyText.setText(getResources().getString(R.string.discovery_end_screen4_scheduled, "Sorbitol"));
        }
    }

    // Every pair of chosen times must be at least 48 hours apart; 0 means not chosen.
    public final boolean areDatesSpaced(long sc_4, long sc_1, long sc_2, long sc_3){
        // Callers pass the fructose, lactose, inulin and sorbitol times in this order. The check
        // is symmetric, so the order does not change the result.
        long[] values = {sc_4, sc_1, sc_2, sc_3};
        boolean isValid = true;
        // Checks all six pairs, where 172800000 ms is 48 × 3,600,000. Example: times 24 hours
        // apart differ by 86,400,000 and fail, while times exactly 48 hours apart differ by
        // 172,800,000, which is not below the bound, and pass. A toast appears for each failing
        // pair, so two clashes show two toasts.
        for(int i = 0; i < values.length-1; ++i){
            for (int j = i+1; j < values.length; ++j){
                if(values[i]!=0 && values[j]!=0 && values[i] - values[j] < 172800000 && values[i] - values[j] > -172800000) {
                    Toast.makeText(this, R.string.schedule_challenges_toast_txt, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Shows a picker row for each challenge with no entry in challengeDoses and wires each date
     * field to its date-then-time dialogs.
     */
    public final void showScheduleFields(){
        LinearLayout fructose_container = (LinearLayout) findViewById(R.id.fructose_container);
        LinearLayout lactose_container = (LinearLayout) findViewById(R.id.lactose_container);
        LinearLayout inulin_container = (LinearLayout) findViewById(R.id.inulin_container);
        LinearLayout sorbitol_container = (LinearLayout) findViewById(R.id.sorbitol_container);

        fructose_container.setVisibility(View.VISIBLE);
        lactose_container.setVisibility(View.VISIBLE);
        inulin_container.setVisibility(View.VISIBLE);
        sorbitol_container.setVisibility(View.VISIBLE);

        // Uses the same id mapping as loadScheduledChallenges: -7 inulin, -8 sorbitol, -9 lactose
        // and -10 fructose.
        for(int id = -7; id > -11; --id) {
            if (challengeDoses.containsKey(id)) {
                switch (id){
                    case -7:
                        inulin_container.setVisibility(View.GONE);
                        break;
                    case -8:
                        sorbitol_container.setVisibility(View.GONE);
                        break;
                    case -9:
                        lactose_container.setVisibility(View.GONE);
                        break;
                    case -10:
                        fructose_container.setVisibility(View.GONE);
                        break;
                }
            }
        }

        // INITIALIZATIONS

        LinearLayout fructose_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_fructose);
        LinearLayout lactose_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_lactose);
        LinearLayout inulin_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_inulin);
        LinearLayout sorbitol_date_background = (LinearLayout) findViewById(R.id.schedule_challenge_sorbitol);

        EditText fructose_date = ((EditText) findViewById(R.id.fructose_date));
        EditText lactose_date = ((EditText) findViewById(R.id.lactose_date));
        EditText inulin_date = ((EditText) findViewById(R.id.inulin_date));
        EditText sorbitol_date = ((EditText) findViewById(R.id.sorbitol_date));

        // TYPE_NULL keeps the soft keyboard from editing the fields, so their text changes only
        // through the pickers.
        fructose_date.setInputType(InputType.TYPE_NULL);
        lactose_date.setInputType(InputType.TYPE_NULL);
        inulin_date.setInputType(InputType.TYPE_NULL);
        sorbitol_date.setInputType(InputType.TYPE_NULL);

        // Each calendar starts at the current moment, which is the date the first picker opens on.
        calendarFructose = Calendar.getInstance();
        fructose_date.setOnClickListener(view -> onFructoseDateClicked(DiscoveryDayEndActivity.this, fructose_date, fructose_date_background, view));

        calendarLactose = Calendar.getInstance();
        lactose_date.setOnClickListener(view -> onLactoseDateClicked(DiscoveryDayEndActivity.this, lactose_date, lactose_date_background, view));

        calendarInulin = Calendar.getInstance();
        inulin_date.setOnClickListener(view -> onInulinDateClicked(DiscoveryDayEndActivity.this, inulin_date, inulin_date_background, view));

        calendarSorbitol = Calendar.getInstance();
        sorbitol_date.setOnClickListener(view -> onSorbitolDateClicked(DiscoveryDayEndActivity.this, sorbitol_date, sorbitol_date_background, view));
    }

    /**
     * Opens the date picker for the fructose field on the date last held in calendarFructose; the
     * three handlers below follow the same steps for their own field and calendar.
     */
    private static final void onFructoseDateClicked(final DiscoveryDayEndActivity activity, final EditText fructose_date, final LinearLayout fructose_date_background, final View view) {
        // The next button reads DONE once any date field has been tapped.
        activity.nextButton2.setText("DONE");
        fructose_date.setCursorVisible(false);

        DatePickerDialog.OnDateSetListener dateListener = (picker, year, month, dayOfMonth) -> onFructoseDateSet(activity, fructose_date, fructose_date_background, picker, year, month, dayOfMonth);

        int y = activity.calendarFructose.get(Calendar.YEAR);
        int m = activity.calendarFructose.get(Calendar.MONTH);
        int d = activity.calendarFructose.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pickerDialog = new DatePickerDialog(activity, dateListener, y, m, d);
        // Days before today are disabled, but an earlier time today can still be chosen; the time
        // handler rejects that case.
        pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        pickerDialog.show();
    }

    /**
     * Same steps as onFructoseDateClicked, for the lactose field and calendarLactose.
     */
    private static final void onLactoseDateClicked(final DiscoveryDayEndActivity activity, final EditText lactose_date, final LinearLayout lactose_date_background, final View view) {
        activity.nextButton2.setText("DONE");
        lactose_date.setCursorVisible(false);

        DatePickerDialog.OnDateSetListener dateListener = (picker, year, month, dayOfMonth) -> onLactoseDateSet(activity, lactose_date, lactose_date_background, picker, year, month, dayOfMonth);

        int y = activity.calendarLactose.get(Calendar.YEAR);
        int m = activity.calendarLactose.get(Calendar.MONTH);
        int d = activity.calendarLactose.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pickerDialog = new DatePickerDialog(activity, dateListener, y, m, d);
        pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        pickerDialog.show();
    }

    /**
     * Same steps as onFructoseDateClicked, for the inulin field and calendarInulin.
     */
    private static final void onInulinDateClicked(final DiscoveryDayEndActivity activity, final EditText inulin_date, final LinearLayout inulin_date_background, final View view) {
        activity.nextButton2.setText("DONE");
        inulin_date.setCursorVisible(false);

        DatePickerDialog.OnDateSetListener dateListener = (picker, year, month, dayOfMonth) -> onInulinDateSet(activity, inulin_date, inulin_date_background, picker, year, month, dayOfMonth);

        int y = activity.calendarInulin.get(Calendar.YEAR);
        int m = activity.calendarInulin.get(Calendar.MONTH);
        int d = activity.calendarInulin.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pickerDialog = new DatePickerDialog(activity, dateListener, y, m, d);
        pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        pickerDialog.show();
    }

    /**
     * Same steps as onFructoseDateClicked, for the sorbitol field and calendarSorbitol.
     */
    private static final void onSorbitolDateClicked(final DiscoveryDayEndActivity activity, final EditText sorbitol_date, final LinearLayout sorbitol_date_background, final View view) {
        activity.nextButton2.setText("DONE");
        sorbitol_date.setCursorVisible(false);

        DatePickerDialog.OnDateSetListener dateListener = (picker, year, month, dayOfMonth) -> onSorbitolDateSet(activity, sorbitol_date, sorbitol_date_background, picker, year, month, dayOfMonth);

        int y = activity.calendarSorbitol.get(Calendar.YEAR);
        int m = activity.calendarSorbitol.get(Calendar.MONTH);
        int d = activity.calendarSorbitol.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pickerDialog = new DatePickerDialog(activity, dateListener, y, m, d);
        pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        pickerDialog.show();
    }

    /**
     * Uses white header, progress, close icon and arrow when the FODMAP count is 4, and the
     * primary day color set otherwise, matching the final screen's colors for each path.
     */
    private void updateColorsForPage() {
        if(lastFragmentStep == 4){
            headerText.setTextColor(getResources().getColor(R.color.white));
            progressBar.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
            buttonText.setTextColor(getResources().getColor(R.color.white));
            arrowNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_forward_arrow));
        } else {
            headerText.setTextColor(getResources().getColor(R.color.colorPrimaryDay));
            progressBar.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDay), android.graphics.PorterDuff.Mode.SRC_IN);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_da_close));
            buttonText.setTextColor(getResources().getColor(R.color.colorPrimaryDay));
            arrowNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_right_long_blue));
        }
    }

    /**
     * Stores the picked date with the hour and minute the calendar held before, then asks for the
     * time. The picker's month is zero-based, the same base that GregorianCalendar takes.
     */
    private static final void onFructoseDateSet(DiscoveryDayEndActivity activity, EditText fructose_date, LinearLayout fructose_date_background, DatePicker view, int year, int month, int dayOfMonth) {
        int hour = activity.calendarFructose.get(Calendar.HOUR_OF_DAY);
        int minute = activity.calendarFructose.get(Calendar.MINUTE);
        activity.calendarFructose = new GregorianCalendar(year, month, dayOfMonth, hour, minute);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minuteOfHour) {
                // The calendar keeps this date and time even when the pick is rejected below, so
                // the next dialog opens on it.
                activity.calendarFructose.set(Calendar.HOUR_OF_DAY, hourOfDay);
                activity.calendarFructose.set(Calendar.MINUTE, minuteOfHour);

                // A time that is not in the future returns before the spacing check. fructoseTime
                // and the field text then keep their earlier value.
                if (!activity.isAfterNow(activity.calendarFructose.getTimeInMillis())) {
                    Toast.makeText(activity, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new time is stored before the spacing check, so the check compares it with
                // the other three current picks.
                activity.fructoseTime = activity.calendarFructose.getTimeInMillis();
                if (activity.areDatesSpaced(activity.fructoseTime, activity.lactoseTime, activity.inulinTime, activity.sorbitolTime)) {
                    fructose_date.setText(AppUtils.formatDate(activity.calendarFructose.getTimeInMillis()));
                    fructose_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_red_background));
                } else {
                    fructose_date.setText(activity.getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    fructose_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_red_border));
                    activity.fructoseTime = 0L;
                }
            }
        };
        // false selects the 12-hour clock, and the dialog starts at the hour and minute kept in
        // the calendar.
        TimePickerDialog dialog = new TimePickerDialog(activity, timeListener, activity.calendarFructose.get(Calendar.HOUR_OF_DAY), activity.calendarFructose.get(Calendar.MINUTE), false);
        dialog.setTitle(R.string.dialog_select_time);
        dialog.show();
    }

    /**
     * Lactose counterpart of onFructoseDateSet, with blue backgrounds and lactoseTime.
     */
    private static final void onLactoseDateSet(DiscoveryDayEndActivity activity, EditText lactose_date, LinearLayout lactose_date_background, DatePicker view, int year, int month, int dayOfMonth) {
        int hour = activity.calendarLactose.get(Calendar.HOUR_OF_DAY);
        int minute = activity.calendarLactose.get(Calendar.MINUTE);
        activity.calendarLactose = new GregorianCalendar(year, month, dayOfMonth, hour, minute);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minuteOfHour) {
                activity.calendarLactose.set(Calendar.HOUR_OF_DAY, hourOfDay);
                activity.calendarLactose.set(Calendar.MINUTE, minuteOfHour);

                if (!activity.isAfterNow(activity.calendarLactose.getTimeInMillis())) {
                    Toast.makeText(activity, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.lactoseTime = activity.calendarLactose.getTimeInMillis();
                if (activity.areDatesSpaced(activity.fructoseTime, activity.lactoseTime, activity.inulinTime, activity.sorbitolTime)) {
                    lactose_date.setText(AppUtils.formatDate(activity.calendarLactose.getTimeInMillis()));
                    lactose_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_blue_background));
                } else {
                    lactose_date.setText(activity.getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    lactose_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_blue_border));
                    activity.lactoseTime = 0L;
                }
            }
        };
        TimePickerDialog dialog = new TimePickerDialog(activity, timeListener, activity.calendarLactose.get(Calendar.HOUR_OF_DAY), activity.calendarLactose.get(Calendar.MINUTE), false);
        dialog.setTitle(R.string.dialog_select_time);
        dialog.show();
    }

    /**
     * Inulin counterpart of onFructoseDateSet, with green backgrounds and inulinTime.
     */
    private static final void onInulinDateSet(DiscoveryDayEndActivity activity, EditText inulin_date, LinearLayout inulin_date_background, DatePicker view, int year, int month, int dayOfMonth) {
        int hour = activity.calendarInulin.get(Calendar.HOUR_OF_DAY);
        int minute = activity.calendarInulin.get(Calendar.MINUTE);
        activity.calendarInulin = new GregorianCalendar(year, month, dayOfMonth, hour, minute);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minuteOfHour) {
                activity.calendarInulin.set(Calendar.HOUR_OF_DAY, hourOfDay);
                activity.calendarInulin.set(Calendar.MINUTE, minuteOfHour);

                if (!activity.isAfterNow(activity.calendarInulin.getTimeInMillis())) {
                    Toast.makeText(activity, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.inulinTime = activity.calendarInulin.getTimeInMillis();
                if (activity.areDatesSpaced(activity.fructoseTime, activity.lactoseTime, activity.inulinTime, activity.sorbitolTime)) {
                    inulin_date.setText(AppUtils.formatDate(activity.calendarInulin.getTimeInMillis()));
                    inulin_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_green_background));
                } else {
                    inulin_date.setText(activity.getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    inulin_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_green_border));
                    activity.inulinTime = 0L;
                }
            }
        };
        TimePickerDialog dialog = new TimePickerDialog(activity, timeListener, activity.calendarInulin.get(Calendar.HOUR_OF_DAY), activity.calendarInulin.get(Calendar.MINUTE), false);
        dialog.setTitle(R.string.dialog_select_time);
        dialog.show();
    }

    /**
     * Sorbitol counterpart of onFructoseDateSet, with yellow backgrounds and sorbitolTime.
     */
    private static final void onSorbitolDateSet(DiscoveryDayEndActivity activity, EditText sorbitol_date, LinearLayout sorbitol_date_background, DatePicker view, int year, int month, int dayOfMonth) {
        int hour = activity.calendarSorbitol.get(Calendar.HOUR_OF_DAY);
        int minute = activity.calendarSorbitol.get(Calendar.MINUTE);
        activity.calendarSorbitol = new GregorianCalendar(year, month, dayOfMonth, hour, minute);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(final TimePicker timePicker, final int hourOfDay, final int minuteOfHour) {
                activity.calendarSorbitol.set(Calendar.HOUR_OF_DAY, hourOfDay);
                activity.calendarSorbitol.set(Calendar.MINUTE, minuteOfHour);

                if (!activity.isAfterNow(activity.calendarSorbitol.getTimeInMillis())) {
                    Toast.makeText(activity, R.string.schedule_challenge_invalid_time, Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.sorbitolTime = activity.calendarSorbitol.getTimeInMillis();
                if (activity.areDatesSpaced(activity.fructoseTime, activity.lactoseTime, activity.inulinTime, activity.sorbitolTime)) {
                    sorbitol_date.setText(AppUtils.formatDate(activity.calendarSorbitol.getTimeInMillis()));
                    sorbitol_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_yellow_background));
                } else {
                    sorbitol_date.setText(activity.getResources().getString(R.string.schedule_challenges_screen3_txt1));
                    sorbitol_date_background.setBackground(activity.getResources().getDrawable(R.drawable.rounded_yellow_border));
                    activity.sorbitolTime = 0L;
                }
            }
        };
        TimePickerDialog dialog = new TimePickerDialog(activity, timeListener, activity.calendarSorbitol.get(Calendar.HOUR_OF_DAY), activity.calendarSorbitol.get(Calendar.MINUTE), false);
        dialog.setTitle(R.string.dialog_select_time);
        dialog.show();
    }

    /**
     * Opens the main screen without calling finish() and without scheduling any picked time;
     * closeToMain and openMainActivity do the same.
     */
    private static final void goToMainFromRemind(DiscoveryDayEndActivity activity, View view) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Marks the program complete, cancels all scheduled notifications and opens the summary;
     * finish() removes this screen, so back does not return to it.
     */
    private static final void reportAndFinish(DiscoveryDayEndActivity activity, View view) {
        PlanManager.instance.completeProgram(true);
        NotificationScheduler.cancelAll();
        Intent intent = new Intent(activity, EndOf6WDPSummaryActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Schedules the picked challenges first; that call returns early unless pageIndex is 2.
     */
    private static final void saveAndGoMain(DiscoveryDayEndActivity activity, View view) {
        activity.scheduleSelectedChallenges();

        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    private static final void closeToMain(DiscoveryDayEndActivity activity, View view) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Does nothing for a time of 0. Otherwise it records the challenge name, schedules the
     * notifications, stores the challenge with the id of its notification group and updates the
     * earliest-date preferences.
     */
    private final void scheduleChallenge(long time, Challenge challenge) {
        if(time == 0) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Overwritten on each call, so after scheduleSelectedChallenges it holds the last nonzero
        // challenge in the order fructose, lactose, inulin, sorbitol.
        prefs.edit().putString("name_of_current_challenge", challenge.label).apply();

        // Example: a challenge at 10:00 gives a preparation reminder at 16:00 the day before,
        // since 64,800,000 ms is 18 × 3,600,000.
        long scheduledTime = time;

        // The preparation reminder fires 18 hours before the challenge.
        int notificationID = scheduleNotifications(time, scheduledTime-64800000, prefs, challenge);

        ScheduledChallengeDao challengeDao = new ScheduledChallengeDao();

        // The group id returned by scheduleNotifications links the stored challenge to the
        // notification ids saved for it.
        challengeDao.insert(
                challenge.toScheduledChallenge(
                        scheduledTime,
                        notificationID
                )
        );

        // All four fields are read, including challenges that the same pass schedules after this
        // one, so every call in a pass writes the same earliest date.
        long[] times = {
                fructoseTime,
                lactoseTime,
                inulinTime,
                sorbitolTime
        };

        prefs.edit().putString("challenge that is scheduled the earliest", formatEarliestDate(times)).apply();
        prefs.edit().putBoolean("challenge has been scheduled", true).apply();
    }

    /**
     * Returns the earliest nonzero time as the full English month name and a two-digit day. From
     * scheduleChallenge at least one entry is nonzero, because that method returns first on a zero
     * time.
     */
    private String formatEarliestDate(final long[] times) {
        long min = Long.MAX_VALUE;
        for (final long time : times) {
            if (time != 0 && time < min)
                min = time;
        }
        Date currentDate = new Date(min);
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd", Locale.US);
        return df.format(currentDate);
    }

    /**
     * Schedules the preparation reminder first, because its id is passed on to
     * AppUtils.scheduleChallengeNotifications. Then it schedules the challenge-time notification,
     * saves all ids as one group and returns that group's id.
     */
    private  int scheduleNotifications(
            final long challengeTime,
            final long prepTime,
            final SharedPreferences prefs,
            final Challenge challenge
    ) {
        // Reset to false for each challenge scheduled.
        prefs.edit().putBoolean("digestive assistant challenge preparation", false).apply();

        // The fifth argument is 30 minutes in milliseconds, 1,800,000, the same for both
        // notifications.
        ScheduledNotification notification = NotificationFactory.createSimple(
                NotificationType.FODMAP_TEST,
                "Time to prepare for your Food Challenge",
                "Press for Low FODMAP meal ideas",
                "MainActivity",
                TimeUnit.MINUTES.toMillis(30),
                prepTime
        );

        ScheduledNotification notificationB = NotificationFactory.createSimple(
                NotificationType.FODMAP_TEST,
                getString(R.string.notification_title_challenge),
                getString(R.string.notification_text_challenge),
                "PrepChecklistFragment",
                TimeUnit.MINUTES.toMillis(30),
                challengeTime
        );

        // AlwaysTrigger and Delete are set on each notification before it is scheduled.
        notification.setTriggerStrategy(new AlwaysTrigger());
        notification.setExitStrategy(new Delete());
        int prepNotificationId = notification.schedule(this);

        // The list holds the IDs from AppUtils.scheduleChallengeNotifications first, then the
        // challenge-time notification, then the preparation notification, and it is saved as one
        // group.
        final ArrayList notificationIds = new ArrayList();
        notificationIds.addAll(AppUtils.scheduleChallengeNotifications(this, challengeTime, prefs, challenge, prepNotificationId));
        notificationB.setTriggerStrategy(new AlwaysTrigger());
        notificationB.setExitStrategy(new Delete());

        int challengeNotificationId = notificationB.schedule(this);
        notificationIds.add(challengeNotificationId);
        notificationIds.add(prepNotificationId);

        final DiscoveryNotificationDao discoveryNotificationDao = new DiscoveryNotificationDao();

        return discoveryNotificationDao.saveNotifications(notificationIds);
    }


    /**
     * Passes only when pageIndex is 2, which happens on the four-step path after two advances. On
     * the three-step path pageIndex stops at 1 and nothing is scheduled.
     */
    private void scheduleSelectedChallenges() {
        if(pageIndex != 2) return;

        try {
            // Each challenge gets the user id, the current time, its id and name, and a dose in
            // grams: 25 for fructose and lactose, 10 for inulin and sorbitol. The calls run in
            // order, and an exception stops the rest while leaving earlier ones scheduled.
            scheduleChallenge(fructoseTime, new Challenge(
                    AppSettings.getUserId(),
                    System.currentTimeMillis(),
                    -10, "Fructose", 25F,
                    Units.LABEL.get(Units.WEIGHT_GRAMS)
            ));

            scheduleChallenge(lactoseTime, new Challenge(
                    AppSettings.getUserId(), System.currentTimeMillis(),
                    -9, "Lactose", 25F,
                    Units.LABEL.get(Units.WEIGHT_GRAMS)
            ));

            scheduleChallenge(inulinTime, new Challenge(
                    AppSettings.getUserId(),
                    System.currentTimeMillis(),
                    -7, "Inulin", 10F,
                    Units.LABEL.get(Units.WEIGHT_GRAMS)
            ));

            scheduleChallenge(sorbitolTime, new Challenge(
                    AppSettings.getUserId(),
                    System.currentTimeMillis(),
                    -8, "Sorbitol", 10F,
                    Units.LABEL.get(Units.WEIGHT_GRAMS)
            ));

            // Picked times are future epoch milliseconds and the rest are 0, so the sum is
            // positive exactly when at least one challenge was picked.
            if(fructoseTime + inulinTime + lactoseTime + sorbitolTime > 0)
                Toast.makeText(this, R.string.schedule_challenge_toast, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Any failure is logged, recorded in Crashlytics and shown as a toast, and
            // saveAndGoMain still opens the main screen afterwards.
            Log.e("FM", e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.unable_to_schedule_challenge_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Supplies three pager pages, each a DiscoveryEndFragment numbered 1 to 3 from position + 1.
     * The fourth step on the longer path is the final screen, not a fourth page.
     */
    public final class DayPagerAdapter extends FragmentPagerAdapter {
        @Override
        public Fragment getItem(final int position) {
            return DiscoveryEndFragment.companion.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }

        public DayPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }
    }
}
