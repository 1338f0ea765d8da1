/*
 * Shows a bottom-sheet menu of daily log tiles. For sleep, stress, stool form or a free-text note,
 * it swaps the menu for an inline panel in the same sheet; for symptom and medication logging, it
 * hosts child fragments. onCreate reads the day offset and a destination code from the arguments.
 * onCreateView binds the views, marks tiles complete from the user's stored answers and today's
 * logs, wires the tile listeners and may open one panel at once. The panel methods share
 * logCalendar, sleepCalendar and the score fields with the date, time and seek-bar callbacks, and
 * the submit handlers read those fields to save an entry through repository objects before
 * refreshing the home screen. resetLogPanel or showCompletionTick then slides the menu back and
 * pops any child fragments, while the meal, breath and photo tiles launch other screens and
 * dismiss the sheet.
 */
package app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.CustomView.ArcView;
import com.prirovo.pressdemo.DataTypes.Answer;
import com.prirovo.pressdemo.DataTypes.SleepScore;
import com.prirovo.pressdemo.DataTypes.StressScore;
import com.prirovo.pressdemo.DataTypes.Symptom;
import com.prirovo.pressdemo.DataTypes.SymptomLogEntry;
import com.prirovo.pressdemo.LogTutorials.TutorialOutroActivity;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.MealLogActivity;
import com.prirovo.pressdemo.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.charts.AnalyticsLogger;
import app.charts.PlanManager;

import app.database.AnswerTable;
import app.database.BreathLogRepo;
import app.database.SymptomLogCallback;
import app.database.MealDao;
import app.database.NoteStore;
import app.database.PoopRepository;
import app.database.SleepScoreTable;
import app.database.SymptomLogDao;

import app.notification.NotificationScheduler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Both factory methods set arguments that onCreate reads. A sheet built without arguments keeps
 * daysOffset 0 and nextDestination -1, so it shows only the plain menu.
 */
public class LogMenuSheet extends BottomSheetDialogFragment {
    private final int scoreScale = 3;
    private final boolean showCloseButton = true;
    MainActivity mainActivity;
    /**
     * Whole days added to today's date when logCalendar and sleepCalendar are built. For example,
     * 0 means today and -1 means yesterday.
     */
    private int daysOffset;
    /**
     * Panel code opened directly by onCreateView: 3 sleep, 4 stress, 6 stool form, 7 notes, 8
     * symptoms, 9 medication. Any other value, including the default -1, leaves the menu showing.
     */
    private int nextDestination = -1;
    /**
     * When positive, showSymptomPanel opens the symptom log for this value and then sets the field
     * to 0. When arguments exist, onCreate overwrites the -1 with the argument, and Bundle.getLong
     * returns 0 for a missing key.
     */
    private long symptomLoggedOn = -1;
    private String prevDestination = "";
    /**
     * When true, submitting a sleep, stress, stool or note log dismisses the whole sheet. The
     * value is also passed on to the symptom and medication fragments.
     */
    private Boolean returnToDailyCard = false;
    /**
     * Given to the symptom fragment. When it is non-null and symptomLoggedOn is not positive,
     * showSymptomPanel picks the callback variant of that fragment.
     */
    private SymptomLogCallback symptomCallback = null;
    /**
     * When non-null, a stool log calls onFinished on it after saving, and submitPoopLog dismisses
     * the sheet.
     */
    private SymptomLogDao.CompletionListener poopLogListener = null;

    private View rootView;
    private Activity hostActivity;
    private RelativeLayout breathLayout;
    private RelativeLayout sleepLayout;
    private RelativeLayout mealLayout;
    private FrameLayout symptomLoggingFrame;
    private RelativeLayout symptomLayout;
    private RelativeLayout stressLayout;
    private RelativeLayout poopLayout;
    private RelativeLayout notesLayout;
    private RelativeLayout medsLayout;
    private ImageView photoLoggingButton;
    private AppCompatButton logDateButton;
    private AppCompatButton logTimeButton;
    private LinearLayout poop6wpLayout;
    private LinearLayout menuLayout;
    private RelativeLayout loggingLayout;
    private RelativeLayout loggingNotesLayout;
    private FrameLayout medicationLayout;
    private ImageView backArrow;
    private RelativeLayout mealArcContainer;
    private RelativeLayout breathArcContainer;
    private TextView loggingOptionsText;
    private TextView loggingQuestion;
    private LinearLayout poopDateContainer;
    private LinearLayout numberLayout;
    private RelativeLayout backLayout;

    private TextView scoreSeekBarText;
    private TextView scoreMajorText;
    private TextView scoreMinorText;
    private TextView scoreDot;

    private ArcView breathArc;
    private ArcView mealArc;
    private AppCompatButton tutorialsButton;
    private ImageView breathCheck;
    private ImageView mealCheck;
    private ImageView symptomCheck;
    private ImageView sleepCheck;
    private ImageView stressCheck;
    private LinearLayout titleLayout;
    /**
     * Daily goals for the meal and breath arcs. onCreateView replaces the defaults of 5 whenever
     * answers exist and the organization check passes.
     */
    private int breathTarget = 5;
    private int mealTarget = 5;
    /**
     * Set from answers 17, 18 and 19 in onCreateView. A disabled tile hides its check mark.
     */
    private boolean symptomEnabled = true;
    private boolean stressEnabled = true;
    private boolean sleepEnabled = true;
    /**
     * Date for the sleep panel only, kept apart from logCalendar, so changing the sleep date
     * leaves the stress, stool and note time alone.
     */
    private Calendar sleepCalendar;
    /**
     * Shared date and time for the stress, stool and note panels. The date pickers,
     * createLogTimePicker and onLogTimeSet all read and replace it, so it holds whatever the most
     * recently opened of those panels set.
     */
    private Calendar logCalendar;
    /**
     * Current slider values, written by each seek-bar listener and read by the submit handlers
     * when saving.
     */
    private float sleepValue;
    private float stressValue;
    private float poopValue;

    /**
     * Builds a sheet that opens the panel given by nextDestination. It always sets return to daily
     * card to true, so submitting a log dismisses the sheet.
     */
    public static LogMenuSheet newInstance(int nextDestination, int daysOffset) {
        LogMenuSheet fragment = new LogMenuSheet();
        Bundle arguments = new Bundle();
        arguments.putInt("days offset", daysOffset);
        arguments.putInt("next destination", nextDestination);
        arguments.putBoolean("return to daily card", true);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds a sheet that opens straight on the symptom panel (destination 8) and keeps
     * prevDestination for the child symptom and medication fragments. returnToDailyCard stays
     * false because that key is left unset.
     */
    public static LogMenuSheet newInstanceWithPrevious(int daysOffset, String prevDestination) {
        LogMenuSheet fragment = new LogMenuSheet();
        Bundle arguments = new Bundle();
        arguments.putInt("next destination", 8);
        arguments.putInt("days offset", daysOffset);
        arguments.putString("prev destination", prevDestination);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Inflates the sheet and binds every view, then sets tile progress from the answers and wires
     * the tile listeners. The destination switch runs after binding, so each panel method finds
     * every view it touches already assigned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        hostActivity = getActivity();
        // Under any other host, mainActivity stays null. That hides the tutorials button and makes
        // openTutorials only dismiss the sheet.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // Answers are loaded once here. The targets and enabled flags derived below are not
        // recomputed while the sheet stays open.
        List<Answer> answers = loadAnswers();

        // assigning views to their corresponding IDs
        breathLayout = (RelativeLayout) rootView.findViewById(R.id.breath_layout);
        sleepLayout = (RelativeLayout) rootView.findViewById(R.id.sleep_layout);
        mealLayout = (RelativeLayout) rootView.findViewById(R.id.meal_layout);
        symptomLayout = (RelativeLayout) rootView.findViewById(R.id.symptom_layout);
        poopLayout = (RelativeLayout) rootView.findViewById(R.id.poop_layout);
        stressLayout = (RelativeLayout) rootView.findViewById(R.id.stress_layout);
        notesLayout = (RelativeLayout) rootView.findViewById(R.id.notes_layout);
        medsLayout = (RelativeLayout) rootView.findViewById(R.id.meds_layout);
        photoLoggingButton = rootView.findViewById(R.id.photo_logging);
        poop6wpLayout = rootView.findViewById(R.id.log_poop_6wp);
        logDateButton = rootView.findViewById(R.id.log_date);
        logTimeButton = rootView.findViewById(R.id.log_time);

        menuLayout = rootView.findViewById(R.id.menu_layout);
        loggingLayout = rootView.findViewById(R.id.logging_layout);
        loggingNotesLayout = rootView.findViewById(R.id.logging_notes_layout);
        medicationLayout = rootView.findViewById(R.id.logging_medication_layout);
        symptomLoggingFrame = rootView.findViewById(R.id.symptom_logging_frame);

        backArrow = rootView.findViewById(R.id.back_arrow);
        loggingOptionsText = rootView.findViewById(R.id.logging_options);
        poopDateContainer = rootView.findViewById(R.id.poop_date_container);
        numberLayout = rootView.findViewById(R.id.number_layout);
        titleLayout = rootView.findViewById(R.id.title_layout);
        scoreSeekBarText = rootView.findViewById(R.id.poop_seekbar_text);
        scoreMajorText = rootView.findViewById(R.id.score_indicator_major);
        scoreMinorText = rootView.findViewById(R.id.score_indicator_minor);
        scoreDot = rootView.findViewById(R.id.score_dot);

        breathArc = (ArcView) rootView.findViewById(R.id.breath_daily_arc);
        breathArcContainer = rootView.findViewById(R.id.breath_daily_arc_container);
        mealArc = (ArcView) rootView.findViewById(R.id.meal_daily_arc);
        mealArcContainer = rootView.findViewById(R.id.meal_daily_arc_container);
        breathCheck = rootView.findViewById(R.id.breath_daily_check);
        mealCheck = rootView.findViewById(R.id.meal_daily_check);
        sleepCheck = rootView.findViewById(R.id.sleep_daily_check);
        stressCheck = rootView.findViewById(R.id.stress_daily_check);
        symptomCheck = rootView.findViewById(R.id.symptom_daily_check);
        tutorialsButton = rootView.findViewById(R.id.tutorials_btn);
        backLayout = rootView.findViewById(R.id.back_layout);

        // prefs is captured by the photo tile listener, which writes a shortcut flag into it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());
        // Without medication tracking, both the meds tile and its separator become GONE, so the
        // menu loses that row.
        if (!AppSettings.isMedicationTrackingEnabled()) {
            medsLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.meds_separator).setVisibility(View.GONE);
        }

        // Tile progress appears only when at least one answer exists and the configured
        // organization name differs from the one compared here. Otherwise the else branch hides
        // every check and arc.
        if ((answers.size() > 0) && !AppSettings.getOrganizationName().equals("Lakeside Clinical Partners")) {
            // Keyed by question id. If the list repeats an id, the later answer replaces the
            // earlier one.
            Map<Integer, String> answersMap = new LinkedHashMap<>();
            for (Answer answer : answers) {
                answersMap.put(answer.qid, answer.answer);
            }

            // breath and meal fam
            if ((answersMap.get(15) != null) && !answersMap.get(15).equals("")) {
                mealTarget = Integer.parseInt(Objects.requireNonNull(answersMap.get(15)));
                breathTarget = mealTarget * 3;
                if (breathTarget > 10)
                    breathTarget = 10;
            } else {
                breathTarget = 0;
                mealTarget = 0;
            }

            // only some tiles are enabled
            symptomEnabled = Boolean.parseBoolean(answersMap.get(17));
            sleepEnabled = Boolean.parseBoolean(answersMap.get(18));
            stressEnabled = Boolean.parseBoolean(answersMap.get(19));

            // set arc views with score and target values
            if (mealTarget == 0) {
                mealArcContainer.setVisibility(View.GONE);
            } else if (mealScoreToday() >= mealTarget) {
                mealArcContainer.setVisibility(View.GONE);
                mealCheck.setVisibility(View.VISIBLE);
            } else {
                mealArc.setDataWithMax(mealScoreToday(), mealTarget, R.color.mealPrimary);
            }

            // Breath progress compares the average score since midnight, not a count. With a
            // target of 6, an average of 6.0 already shows the check.
            if (breathTarget == 0) {
                breathArcContainer.setVisibility(View.GONE);
            } else if (breathScoreToday() >= breathTarget) {
                breathArcContainer.setVisibility(View.GONE);
                breathCheck.setVisibility(View.VISIBLE);
            } else {
                breathArc.setDataWithMax(breathScoreToday(), breathTarget, R.color.colorPrimaryDay);
            }

            // Disabled tiles make the check INVISIBLE rather than GONE, keeping the row layout.
            // Enabled tiles swap in the tick drawable when something was logged within the tile's
            // window.
            if (!symptomEnabled) {
                symptomCheck.setVisibility(View.INVISIBLE);
            } else if (symptomLoggedToday()) {
                symptomCheck.setImageDrawable(CustomApplication.getAppContext().getResources().getDrawable(R.drawable.ic_complete_tick));
            }

            if (!sleepEnabled) {
                sleepCheck.setVisibility(View.INVISIBLE);
            } else if (sleepLoggedToday()) {
                sleepCheck.setImageDrawable(CustomApplication.getAppContext().getResources().getDrawable(R.drawable.ic_complete_tick));
            }

            if (!stressEnabled) {
                stressCheck.setVisibility(View.INVISIBLE);
            } else if (stressLoggedToday()) {
                stressCheck.setImageDrawable(CustomApplication.getAppContext().getResources().getDrawable(R.drawable.ic_complete_tick));
            }
        } else {
            // INVISIBLE keeps the space these views occupy, so the tile rows keep their layout.
            symptomCheck.setVisibility(View.INVISIBLE);
            sleepCheck.setVisibility(View.INVISIBLE);
            stressCheck.setVisibility(View.INVISIBLE);
            breathArc.setVisibility(View.INVISIBLE);
            mealArc.setVisibility(View.INVISIBLE);
        }

        // The button needs both a current program and a MainActivity host, because openTutorials
        // shows the tutorials screen through that activity.
        if (PlanManager.instance.getCurrentProgram() != null && mainActivity != null) {
            tutorialsButton.setVisibility(View.VISIBLE);
        } else {
            tutorialsButton.setVisibility(View.GONE);
        }
        tutorialsButton.setOnClickListener(this::openTutorials);
        breathLayout.setOnClickListener(this::onBreathClick);
        mealLayout.setOnClickListener(this::onMealClick);
        photoLoggingButton.setOnClickListener(view -> onPhotoClick(prefs, view));
        sleepLayout.setOnClickListener(this::onSleepClick);
        stressLayout.setOnClickListener(this::onStressClick);
        poopLayout.setOnClickListener(this::onPoopClick);
        symptomLayout.setOnClickListener(this::onSymptomClick);

        // Every case passes animate false, so the panel appears without the menu slide-out. Only
        // sleep and stress record a screen view here.
        switch (nextDestination) {
            case 3:
                AppUtils.logScreenView("SleepLogFragment");
                showLogPanel(3, false);
                break;
            case 4:
                AppUtils.logScreenView("StressLogMenu");
                showLogPanel(4, false);
                break;
            case 7:
                showNotesPanel(false);
                break;
            case 6:
                showLogPanel(6, false);
                break;
            case 8:
                showSymptomPanel(false);
                break;
            case 9:
                showMedicationPanel(false);
                break;
        }
        notesLayout.setOnClickListener(this::onNotesClick);
        medsLayout.setOnClickListener(this::onMedsClick);
        backLayout.setOnClickListener(this::onBackClick);


        return rootView;
    }

    private void onMedsClick(View view) {
        showMedicationPanel(true);
    }

    /**
     * Loads the medication fragment into its own container and pushes it on the child back stack,
     * which resetLogPanel later pops. With animate, the menu slides 300 px left and fades before
     * the container appears. Without it, the swap is immediate, but the back arrow and title still
     * animate in.
     */
    private void showMedicationPanel(boolean animate) {

        MedicationLogFragment medicationLogFragment = MedicationLogFragment.newInstance(daysOffset, prevDestination, returnToDailyCard);
        getChildFragmentManager().beginTransaction().replace(R.id.logging_medication_layout, medicationLogFragment).addToBackStack(null).commit();

        tutorialsButton.setVisibility(View.GONE);

        if (animate) {
            // animation
            menuLayout.animate().translationX(-300).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    menuLayout.setVisibility(View.GONE);
                    medicationLayout.setVisibility(View.VISIBLE);
                    backArrow.setVisibility(View.VISIBLE);

                    // translationX is absolute. resetLogPanel and showCompletionTick reverse these
                    // end positions by moving the arrow to -30 and the text to -20.
                    backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                    loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                        }
                    });
                }
            });
        } else {
            menuLayout.setVisibility(View.GONE);
            medicationLayout.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);

            backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        }
    }

    /**
     * Called after a sleep or stress submit. It marks the given tile image with the tick, restores
     * the menu, hides the slider, notes and symptom containers, and clears the child back stack.
     * The menu first slides back to x 0 at full alpha; only after that does the back arrow fade
     * out and become GONE.
     */
    private void showCompletionTick(int previewId) {
        ImageView imageView = rootView.findViewById(previewId);
        imageView.setImageDrawable(ContextCompat.getDrawable(CustomApplication.getAppContext(), R.drawable.ic_complete_tick));

        menuLayout.setVisibility(View.VISIBLE);
        loggingLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        loggingNotesLayout.setVisibility(View.GONE);
        symptomLoggingFrame.setVisibility(View.GONE);

        // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, removing any symptom,
        // common-symptoms or medication fragment.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // animation
        menuLayout.animate().translationX(0).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                backArrow.animate().translationX(-30).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        backArrow.setVisibility(View.GONE);
                    }
                });
                loggingOptionsText.animate().translationX(-20).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }

    /**
     * Returns to the menu and shows the tutorials button again, which each panel-opening click
     * hid.
     */
    private void onBackClick(View view) {
        resetLogPanel();
        tutorialsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Public, so the host or child fragments can return the sheet to its menu. It hides every
     * panel container, including medication, and pops all child fragments.
     */
    public void resetLogPanel() {
        menuLayout.setVisibility(View.VISIBLE);
        loggingLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.GONE);
        numberLayout.setVisibility(View.GONE);
        medicationLayout.setVisibility(View.GONE);
        loggingNotesLayout.setVisibility(View.GONE);
        symptomLoggingFrame.setVisibility(View.GONE);
        SeekBar logSeekBar = rootView.findViewById(R.id.log_seekbar);
        // Clearing the listener matters because showLogPanel calls setProgress before it attaches
        // its own listener. A leftover sleep listener would otherwise rewrite sleepValue when the
        // stress panel sets its progress.
        logSeekBar.setOnSeekBarChangeListener(null);

        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // animation
        menuLayout.animate().translationX(0).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                backArrow.animate().translationX(-30).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        backArrow.setVisibility(View.GONE);
                    }
                });
                loggingOptionsText.animate().translationX(-20).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }

    /**
     * Centers the label view over the seek bar thumb. The usable track excludes both paddings,
     * each reduced by the thumb offset, and the thumb-width term shifts the label right near the
     * start and left near the end. Example: width 500, padding 40 per side and thumb offset 20
     * give offset 20 and extent 460. At progress 10 of 20 with a 60 px label, x = 0.5 × 460 + 0 −
     * 30 = 200.
     */
    private void positionScoreLabel(View view, SeekBar seekBar) {
        int seekOffset = seekBar.getPaddingLeft() - seekBar.getThumbOffset();
        int seekExtent = seekBar.getWidth() - seekOffset - (seekBar.getPaddingRight() - seekBar.getThumbOffset());

        // Both callers set max to 20 before calling, so the fraction runs from 0 to 1.
        float progressFraction = (float) seekBar.getProgress() / seekBar.getMax();
        float labelMiddleX = progressFraction * seekExtent + seekBar.getThumb().getBounds().width() * (0.5f - progressFraction) - view.getWidth() / 2f;
        view.setX(labelMiddleX);
    }

    /**
     * Opens the note panel dated daysOffset days from now at the current time, then wires the date
     * button, the all-day switch and the save button. Each opening attaches new listeners,
     * replacing those from the previous opening.
     */
    private void showNotesPanel(boolean animate) {
        Button saveButton = rootView.findViewById(R.id.log_notes_button);
        Button noteDatetime = rootView.findViewById(R.id.note_log_datetime);
        EditText editText = rootView.findViewById(R.id.note_edit_text);
        SwitchCompat allDayCB = rootView.findViewById(R.id.all_day_cb);
        ImageView notesImageView = rootView.findViewById(R.id.notes_image);
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());

        logCalendar = Calendar.getInstance();
        logCalendar.add(Calendar.DATE, daysOffset);

        if (animate) {
            // animation
            menuLayout.animate().translationX(-300).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    menuLayout.setVisibility(View.GONE);
                    loggingNotesLayout.setVisibility(View.VISIBLE);
                    backArrow.setVisibility(View.VISIBLE);


                    backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                    loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                        }
                    });
                }
            });
        } else {
            menuLayout.setVisibility(View.GONE);
            loggingNotesLayout.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);

            backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        }


        // Shows the full date and time. updateNoteDateButton switches the text to date only while
        // the all-day switch is on.
        noteDatetime.setText(AppUtils.formatDateTime(logCalendar.getTimeInMillis()));

        // picks date first then time

        noteDatetime.setOnClickListener(view -> showNoteDatePicker(noteDatetime, view));

        allDayCB.setOnCheckedChangeListener((buttonView, isChecked) -> updateNoteDateButton(noteDatetime, buttonView, isChecked));

        saveButton.setOnClickListener(view -> onNoteSaveClick(editText, allDayCB, view));

    }

    /**
     * An empty note gets a toast and the panel stays open. Otherwise an all-day note is snapped to
     * the start of its day before saving, the text and switch are cleared, and logCalendar is
     * reset to now. resetLogPanel still runs after dismiss, because dismiss does not end this
     * method.
     */
    private void onNoteSaveClick(EditText editText, SwitchCompat allDayCB, View view) {
        // Only the exact empty string is rejected, so a note made only of spaces is saved.
        if (editText.getText().toString().equals("")) {
            Toast.makeText(hostActivity, R.string.notes_empty, Toast.LENGTH_SHORT).show();
        } else {
            if (allDayCB.isChecked()) {
                logCalendar = AppUtils.startOfDay(logCalendar);
            }
            saveNoteLog(logCalendar.getTimeInMillis(), editText.getText().toString());
            editText.setText("");
            logCalendar = Calendar.getInstance();
            // When the switch was on, unchecking it fires updateNoteDateButton through the
            // listener, which re-enables the date button.
            allDayCB.setChecked(false);

            if (returnToDailyCard) {
                dismiss();
            }
            resetLogPanel();
        }

    }

    /**
     * Builds the NoteStore with the save moment as its timestamp and createdOn as the moment
     * chosen on the panel. It then refreshes the daily data and, when hosted by MainActivity, the
     * home screen.
     */
    private void saveNoteLog(long createdOn, String note) {
        AnalyticsLogger.logEvent("logged_note");
        long timestamp = System.currentTimeMillis();
        new NoteStore(AppSettings.getUserId(), timestamp, createdOn, note).uploadNotes();
        DailyRefresher.getInstance().onAppOpened();
        if (hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).refreshHome();
        }
    }

    /**
     * While all day is on, the date button is disabled and shows only the date. Switching it off
     * restores the pill style and the date with time.
     */
    private void updateNoteDateButton(Button doneButton, CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            doneButton.setEnabled(false);
            doneButton.setBackground(getResources().getDrawable(R.drawable.inverse_default_button));
            doneButton.setText(AppUtils.formatDate(logCalendar.getTimeInMillis()));
            doneButton.setTextColor(getResources().getColor(R.color.textColorOnTertiary1));

        } else {
            doneButton.setEnabled(true);
            doneButton.setBackground(getResources().getDrawable(R.drawable.grey_rounded_pill_background));
            doneButton.setText(AppUtils.formatDateTime(logCalendar.getTimeInMillis()));
            doneButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The picker starts at logCalendar's date. Choosing a date chains straight into the time
     * picker through onNoteDateSet.
     */
    private void showNoteDatePicker(Button doneButton, View view) {
        Dialog dialog = new DatePickerDialog(getContext(),
                (datePicker, year, month, day) -> onNoteDateSet(doneButton, datePicker, year, month, day),
                logCalendar.get(Calendar.YEAR), // initial date
                logCalendar.get(Calendar.MONTH),
                logCalendar.get(Calendar.DATE));
        dialog.setTitle(R.string.dialog_select_date);
        dialog.show();
    }

    /**
     * Rebuilds logCalendar with the picked date but keeps its hour and minute; the
     * GregorianCalendar constructor zeroes seconds and milliseconds. DatePicker months are
     * zero-based like Calendar's, so no conversion is needed.
     */
    private void onNoteDateSet(Button doneButton, DatePicker datePicker, int year, int month, int day) {
        logCalendar = new GregorianCalendar(year, month, day, logCalendar.get(Calendar.HOUR_OF_DAY), logCalendar.get(Calendar.MINUTE));
        createLogTimePicker(doneButton).show();
    }

    /**
     * Chooses the fragment variant in order: an existing log when symptomLoggedOn is positive, the
     * callback variant when a callback is set, or a new log for daysOffset. The fragment replaces
     * whatever occupies the symptom frame and is pushed on the child back stack.
     */
    private void showSymptomPanel(boolean animate) {
        SymptomLogFragment symptomLogFragment;

        if (symptomLoggedOn > 0) {
            symptomLogFragment = SymptomLogFragment.newInstanceForSymptom(symptomLoggedOn, symptomCallback);
            // Consumed once, so reopening the panel from the tile starts a new log.
            symptomLoggedOn = 0;
        } else if (symptomCallback != null) {
            symptomLogFragment = SymptomLogFragment.newInstanceWithCallback(daysOffset, symptomCallback);
        } else {
            symptomLogFragment = SymptomLogFragment.newInstance(daysOffset, prevDestination, returnToDailyCard);
        }


        getChildFragmentManager().beginTransaction().replace(R.id.symptom_logging_frame, symptomLogFragment).addToBackStack(null).commit();

        if (animate) {

            // animation
            menuLayout.animate().translationX(-300).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    menuLayout.setVisibility(View.GONE);
                    symptomLoggingFrame.setVisibility(View.VISIBLE);
                    backArrow.setVisibility(View.VISIBLE);


                    backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                    loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                        }
                    });
                }
            });
        } else {
            menuLayout.setVisibility(View.GONE);
            // Only the immediate path hides the tutorials button here. For the animated path,
            // onSymptomClick hides it.
            tutorialsButton.setVisibility(View.GONE);
            symptomLoggingFrame.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);

            backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        }


    }

    /**
     * Shows the common-symptoms editor in the symptom frame, above the symptom fragment on the
     * child back stack. It starts from the latest stored answer to question 10, or from a new
     * Answer for that question when none exists.
     */
    public void showCommonSymptoms() {
        Answer answer = new AnswerTable().getLatestAnswer(AppSettings.getUserId(), 10);
        if (answer == null) {
            answer = new Answer(10, AppSettings.getUserId());
        }

        AboutMeUpdateFragment symptomsFragment = AboutMeUpdateFragment.newInstanceWithHeader(answer, false);
        symptomsFragment.enableSettingsLayout();
        getChildFragmentManager().beginTransaction().replace(R.id.symptom_logging_frame, symptomsFragment).addToBackStack("CommonSymptomsFragmen").commit();
    }

    /**
     * Shared slider panel for sleep (3), stress (4) and stool form (6). Each call refills the same
     * question text, limits, image, seek bar and submit button. Any other type slides the panel in
     * but fills nothing.
     */
    private void showLogPanel(int type, boolean animate) {

        if (animate) {
            // animation
            menuLayout.animate().translationX(-300).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    menuLayout.setVisibility(View.GONE);
                    loggingLayout.setVisibility(View.VISIBLE);
                    backArrow.setVisibility(View.VISIBLE);


                    backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                    loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                        }
                    });
                }
            });
        } else {
            menuLayout.setVisibility(View.GONE);
            loggingLayout.setVisibility(View.VISIBLE);
            backArrow.setVisibility(View.VISIBLE);

            backArrow.animate().translationX(30).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            loggingOptionsText.animate().translationX(50).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        }

        loggingQuestion = rootView.findViewById(R.id.logging_question);
        TextView minimumLog = rootView.findViewById(R.id.minimum_log);
        TextView maximumLog = rootView.findViewById(R.id.maximum_log);
        ImageView loggingImage = rootView.findViewById(R.id.logging_image);
        SeekBar logSeekBar = rootView.findViewById(R.id.log_seekbar);
        Button logButton = rootView.findViewById(R.id.log_button);
        boolean is24hour = DateFormat.is24HourFormat(getContext());

        switch (type) {

            case 3:
                // Sleep is dated one day before the viewed day, so viewing today loads and saves
                // the score for yesterday.
                sleepCalendar = Calendar.getInstance();
                sleepCalendar.add(Calendar.DATE, daysOffset - 1);

                SleepScoreTable sleepScoreTable = new SleepScoreTable();
                // 5 is passed as the third argument of getScoreForDay, and the returned value
                // replaces it.
                sleepValue = 5;
                numberLayout.setVisibility(View.VISIBLE);
                sleepValue = sleepScoreTable.getScoreForDay(AppSettings.getUserId(), sleepCalendar, sleepValue);
                // Colors use 10 − score for sleep, so a sleep of 8 gets the color for 2, while
                // stress passes its score unchanged. On the labels, the high end of sleep reads
                // really well and the high end of stress reads very stressed.
                updateScoreColors(10 - sleepValue);
                scoreMajorText.setText(formatMajorScore(sleepValue));
                scoreMinorText.setText(formatMinorScore(sleepValue));
                scoreMinorText.setVisibility(View.VISIBLE);
                scoreDot.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                scoreSeekBarText.setText(SleepScore.sleepScoreToText(sleepValue));

                poopDateContainer.setVisibility(View.VISIBLE);
                poopDateContainer.setVisibility(View.VISIBLE);
                logDateButton.setText(AppUtils.formatDate(sleepCalendar.getTimeInMillis()));
                logTimeButton.setVisibility(View.GONE);

                logDateButton.setOnClickListener(this::showSleepDatePicker);

                // 21 positions, 0 to 20, map to scores 0.0 to 10.0 in halves. A stored 6.5 becomes
                // progress 13.
                logSeekBar.setMax(20);
                logSeekBar.setProgress(scoreToSeekProgress(sleepValue, false));
                positionScoreLabel(numberLayout, logSeekBar);

                logSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the value and its texts change while sliding. The date stays in
                        // sleepCalendar until submit.
                        sleepValue = progressToScore(progress, false);
                        scoreMajorText.setText(formatMajorScore(sleepValue));
                        scoreMinorText.setText(formatMinorScore(sleepValue));
                        scoreSeekBarText.setText(SleepScore.sleepScoreToText(sleepValue));
                        updateScoreColors(10 - sleepValue);
                        positionScoreLabel(numberLayout, seekBar);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                loggingQuestion.setText(getResources().getString(R.string.sleep_log_title));
                minimumLog.setText(getResources().getString(R.string.sleep_log_very_bad));
                maximumLog.setText(getResources().getString(R.string.sleep_log_really_well));
                loggingImage.setVisibility(View.VISIBLE);
                loggingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_da_sleep));
                logButton.setText(getResources().getString(R.string.sleep_log));
                logButton.setOnClickListener(this::submitSleepLog);

                break;

            case 4:
                // Stress keeps the current time of day on the chosen date and shows the time
                // button, unlike sleep, which is dated by day only.
                logCalendar = Calendar.getInstance();
                logCalendar.add(Calendar.DATE, daysOffset);

                PoopRepository stressRepository = new PoopRepository();
                numberLayout.setVisibility(View.VISIBLE);
                stressValue = 5;
                stressValue = stressRepository.getScoreForDay(AppSettings.getUserId(), logCalendar, stressValue);
                updateScoreColors(stressValue);
                scoreMajorText.setText(formatMajorScore(stressValue));
                scoreMinorText.setText(formatMinorScore(stressValue));
                scoreDot.setVisibility(View.VISIBLE);
                scoreMajorText.setVisibility(View.VISIBLE);
                scoreMinorText.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                scoreSeekBarText.setText(StressScore.stressScoreToText(stressValue));

                poopDateContainer.setVisibility(View.VISIBLE);
                logDateButton.setText(AppUtils.formatDate(logCalendar.getTimeInMillis()));
                logTimeButton.setText(AppUtils.formatTime(logCalendar.getTimeInMillis()));

                logDateButton.setOnClickListener(this::showStressDatePicker);
                logTimeButton.setOnClickListener(this::onStressTimeClick);
                logTimeButton.setVisibility(View.VISIBLE);

                logSeekBar.setMax(20);
                logSeekBar.setProgress(scoreToSeekProgress(stressValue, false));
                positionScoreLabel(numberLayout, logSeekBar);

                logSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        stressValue = progressToScore(progress, false);
                        scoreMajorText.setText(formatMajorScore(stressValue));
                        scoreMinorText.setText(formatMinorScore(stressValue));
                        scoreSeekBarText.setText(StressScore.stressScoreToText(stressValue));
                        updateScoreColors(stressValue);
                        positionScoreLabel(numberLayout, seekBar);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                loggingQuestion.setText(getResources().getString(R.string.stress_log_title));
                minimumLog.setText(getResources().getString(R.string.stress_log_relaxed));
                maximumLog.setText(getResources().getString(R.string.stress_log_very_stressed));
                loggingImage.setVisibility(View.VISIBLE);
                loggingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_da_stress));
                logButton.setText(getResources().getString(R.string.stress_log));
                logButton.setOnClickListener(this::submitStressLog);

                break;

            case 6:
                logCalendar = Calendar.getInstance();
                logCalendar.add(Calendar.DATE, daysOffset);
                poopDateContainer.setVisibility(View.VISIBLE);
                logDateButton.setText(AppUtils.formatDate(logCalendar.getTimeInMillis()));
                logTimeButton.setText(AppUtils.formatTime(logCalendar.getTimeInMillis()));

                logDateButton.setOnClickListener(this::openPoopDate);
                logTimeButton.setOnClickListener(this::onPoopTimeClick);
                logTimeButton.setVisibility(View.VISIBLE);

                // The latest stored score replaces the default 3.
                poopValue = 3;
                poopValue = new SymptomLogDao().getLatestScore(AppSettings.getUserId());

                titleLayout.setVisibility(View.VISIBLE);
                scoreSeekBarText.setText(Symptom.stoolFormScoreToText(poopValue));
                // Seven positions, 0 to 6, stand for stool form scores 1 to 7.
                logSeekBar.setMax(6);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // At walkthrough step 3, the slider starts at progress 3 (score 4) instead of the
                // latest score.
                if (pref.getInt("6wp walkthrough steps", -1) == 3) {
                    logSeekBar.setProgress(scoreToSeekProgress(4, true));
                } else {
                    logSeekBar.setProgress(scoreToSeekProgress(poopValue, true));
                }

                logSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // stool form scores start at 1
                        poopValue = progressToScore(progress, true) + 1.0f;
                        scoreSeekBarText.setText(Symptom.stoolFormScoreToText(poopValue));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                loggingQuestion.setText(getResources().getString(R.string.poop_log_title));
                minimumLog.setText(getResources().getString(R.string.poop_log_stool_hard));
                maximumLog.setText(getResources().getString(R.string.poop_log_stool_liquid));
                loggingImage.setVisibility(View.VISIBLE);
                loggingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_poop));
                logButton.setText(getResources().getString(R.string.poop_log));
                // pref is captured so submitPoopLog can advance the walkthrough step.
                logButton.setOnClickListener(view -> submitPoopLog(pref, view));
                break;


            default:
                break;
        }

    }

    /**
     * The chosen time is written into logCalendar and shown on the time button.
     */
    private void onStressTimeClick(View view) {
        Dialog dialog = createLogTimePicker(logTimeButton);
        dialog.show();
    }

    /**
     * The picker starts at logCalendar's date. The callback changes only the date part and keeps
     * the hour and minute.
     */
    private void openPoopDate(View view) {
        Dialog dialog = new DatePickerDialog(getContext(),
                (datePicker, year, month, day) -> onPoopDateSet(datePicker, year, month, day),
                logCalendar.get(Calendar.YEAR), // initial date
                logCalendar.get(Calendar.MONTH),
                logCalendar.get(Calendar.DATE));
        dialog.setTitle(R.string.dialog_select_date);
        dialog.show();
    }

    private void onPoopDateSet(DatePicker datePicker, int year, int month, int day) {
        logCalendar = new GregorianCalendar(year, month, day, logCalendar.get(Calendar.HOUR_OF_DAY), logCalendar.get(Calendar.MINUTE));
    }

    private void showSleepDatePicker(View view) {
        Dialog dialog = new DatePickerDialog(getContext(),
                (datePicker, year, month, day) -> onSleepDateSet(datePicker, year, month, day),
                sleepCalendar.get(Calendar.YEAR), // initial date
                sleepCalendar.get(Calendar.MONTH),
                sleepCalendar.get(Calendar.DATE));
        dialog.setTitle(R.string.dialog_select_date);
        dialog.show();
    }

    /**
     * Keeps sleepCalendar's hour and minute with the new date. The button then shows the weekday
     * name in the default locale, such as "Tuesday", instead of the formatted date shown on
     * opening.
     */
    private void onSleepDateSet(DatePicker datePicker, int year, int month, int day) {
        sleepCalendar = new GregorianCalendar(year, month, day, sleepCalendar.get(Calendar.HOUR_OF_DAY), sleepCalendar.get(Calendar.MINUTE));
        logDateButton.setText(sleepCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                Locale.getDefault()));
    }

    private void showStressDatePicker(View view) {
        Dialog dialog = new DatePickerDialog(getContext(),
                (datePicker, year, month, day) -> onStressDateSet(datePicker, year, month, day),
                logCalendar.get(Calendar.YEAR), // initial date
                logCalendar.get(Calendar.MONTH),
                logCalendar.get(Calendar.DATE));
        dialog.setTitle(R.string.dialog_select_date);
        dialog.show();
    }

    private void onStressDateSet(DatePicker datePicker, int year, int month, int day) {
        logCalendar = new GregorianCalendar(year, month, day, logCalendar.get(Calendar.HOUR_OF_DAY), logCalendar.get(Calendar.MINUTE));

    }

    /**
     * Saves using the current slider value and logCalendar, then clears the large score digit. It
     * dismisses for the daily card, and showCompletionTick then runs on the sheet either way. At
     * walkthrough step 3 it also opens the stress outro screen.
     */
    private void submitStressLog(View view) {
        saveStressLog(stressValue, logCalendar);
        scoreMajorText.setText("");

        if (returnToDailyCard)
            dismiss();

        showCompletionTick(R.id.stress_daily_check);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (pref.getInt("6wp walkthrough steps", -1) == 3) {
            Intent intent = new Intent(getContext(), TutorialOutroActivity.class);
            intent.putExtra("ARG_TUTORIAL_SCREEN_TYPE", TutorialOutroActivity.OutroScreen.StressLogOutro.name());
            startActivity(intent);
        }
    }

    /**
     * saveSleepLog reduces sleepCalendar to the start of its day before storing.
     */
    private void submitSleepLog(View view) {
        saveSleepLog(sleepValue, sleepCalendar);
        scoreMajorText.setText("");

        if (returnToDailyCard)
            dismiss();

        showCompletionTick(R.id.sleep_daily_check);
    }

    /**
     * Saves, returns to the menu, then handles dismissal and the walkthrough. At step 4 it starts
     * MainActivity from the host, moves the step to 5 and sets the poop average flag.
     */
    private void submitPoopLog(SharedPreferences pref, View view) {

        savePoopLog(poopValue, logCalendar);
        resetLogPanel();

        if (poopLogListener != null) {
            dismiss();
        }


        if (pref.getInt("6wp walkthrough steps", -1)==4) {
            // Finish walkthrough, navigate to main activity
            Intent intent = new Intent(hostActivity, MainActivity.class);
            hostActivity.startActivity(intent);
            pref.edit().putInt("6wp walkthrough steps", 5).apply();
            pref.edit().putBoolean("digestive assistant poop average",true).apply();

        }
        if (returnToDailyCard)
            dismiss();
    }

    /**
     * Keeps logCalendar's date and replaces its hour and minute. The given button then shows only
     * the time.
     */
    private void onLogTimeSet(Button logTime, TimePicker timePicker, int hour, int minute) {
        logCalendar = new GregorianCalendar(logCalendar.get(Calendar.YEAR), logCalendar.get(Calendar.MONTH), logCalendar.get(Calendar.DATE), hour, minute);
        logTime.setText(AppUtils.formatTime(logCalendar.getTimeInMillis()));
    }

    private void onPoopTimeClick(View view) {
        Dialog dialog = createLogTimePicker(logTimeButton);
        dialog.show();
    }

    /**
     * Average breath score from midnight until now, which onCreateView compares against
     * breathTarget.
     */
    private float breathScoreToday() {
        BreathLogRepo breathLogRepo = new BreathLogRepo();
        long end = System.currentTimeMillis();
        long start = AppUtils.startOfDay(System.currentTimeMillis());
        float score = breathLogRepo.getAverageScore(AppSettings.getUserId(), start, end, false);
        return score;
    }

    /**
     * Number of meals logged since midnight, returned as a float for the arc.
     */
    private float mealScoreToday() {
        MealDao mealDao = new MealDao();
        long end = System.currentTimeMillis();
        long start = AppUtils.startOfDay(System.currentTimeMillis());
        float score = mealDao.countMealLogs(AppSettings.getUserId(), start, end);
        return score;
    }

    /**
     * Counts as logged when any score exists in the window. saveSleepLog files scores under the
     * start of the previous day, and this wider window still covers that.
     */
    private boolean sleepLoggedToday() {
        SleepScoreTable sleepScoreRepo = new SleepScoreTable();
        long end = System.currentTimeMillis();
        // looks back to the start of yesterday
        long start = AppUtils.startOfDay(System.currentTimeMillis()) - 86400000L;
        Map<?, ?> sleepScoreToday = sleepScoreRepo.getScoresHistory(AppSettings.getUserId(), start, end);
        return sleepScoreToday.size() >= 1;
    }

    /**
     * True when the margin query returns any stress score from midnight until now.
     */
    private boolean stressLoggedToday() {
        PoopRepository stressScoreRepo = new PoopRepository();
        long end = System.currentTimeMillis();
        long start = AppUtils.startOfDay(System.currentTimeMillis());
        Map<?, ?> stressScoreToday = stressScoreRepo.getScoresWithMargin(AppSettings.getUserId(), start, end);
        return stressScoreToday.size() >= 1;
    }

    /**
     * True when any symptom was logged from midnight until now.
     */
    private boolean symptomLoggedToday() {
        SymptomLogDao symptomLogRepo = new SymptomLogDao();
        long end = System.currentTimeMillis();
        long start = AppUtils.startOfDay(System.currentTimeMillis());
        Map<Long, Symptom> symptomLogToday = symptomLogRepo.getSymptoms(AppSettings.getUserId(), start, end, false);
        return symptomLogToday.size() >= 1;
    }

    /**
     * The sheet is dismissed even when there is no MainActivity host to show the tutorials.
     */
    private void openTutorials(View view) {
        if (mainActivity != null) {
            mainActivity.showFragment(FaqAndTutorialsFragment.newInstance(1), "TutorialsFragment", true);
        }
        dismiss();
    }

    private void onSymptomClick(View v) {
        AnalyticsLogger.logEvent("pressed_log_symptom_fam");
        showSymptomPanel(true);
        tutorialsButton.setVisibility(View.GONE);

    }

    /**
     * Before the slide, the slider panel takes the menu's current height, so both occupy the same
     * space during the swap.
     */
    private void onPoopClick(View v) {
        ViewGroup.LayoutParams params = loggingLayout.getLayoutParams();
        loggingLayout.setLayoutParams(matchLayoutHeight(params, menuLayout));

        showLogPanel(6, true);
        AnalyticsLogger.logEvent("pressed_log_stress_fam");
        tutorialsButton.setVisibility(View.GONE);

    }

    private void onStressClick(View v) {
        ViewGroup.LayoutParams params = loggingLayout.getLayoutParams();
        loggingLayout.setLayoutParams(matchLayoutHeight(params, menuLayout));

        showLogPanel(4, true);
        AnalyticsLogger.logEvent("pressed_log_stress_fam");
        tutorialsButton.setVisibility(View.GONE);

    }

    private void onSleepClick(View v) {
        ViewGroup.LayoutParams params = loggingLayout.getLayoutParams();
        loggingLayout.setLayoutParams(matchLayoutHeight(params, menuLayout));

        showLogPanel(3, true);
        AnalyticsLogger.logEvent("pressed_log_sleep_fam");
        tutorialsButton.setVisibility(View.GONE);
    }

    /**
     * Sets the photo shortcut flag, then launches the meal screen with request code 1 from the
     * host, so the result goes to the host activity rather than to this sheet.
     */
    private void onPhotoClick(SharedPreferences pref, View v) {
        pref.edit().putBoolean("Photo logging shortcut", true).apply();
        Intent intent = new Intent(hostActivity, MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        hostActivity.startActivityForResult(intent, 1);
        dismiss();

    }

    /**
     * Stores one score per day: scoresOn is the start of the chosen day, and timestamp records
     * when it was saved. After uploading, it reschedules notifications, sets the sleep trend and
     * blog card flags, and refreshes the daily data and the home screen.
     */
    private void saveSleepLog(float sleepValue, Calendar calendar) {
        AnalyticsLogger.logEvent("logged_sleep");
        long timestamp = System.currentTimeMillis();
        long scoresOn = AppUtils.startOfDay(calendar).getTimeInMillis();
        SleepScoreTable sleepScoreRepo = new SleepScoreTable(AppSettings.getUserId(), timestamp, scoresOn, sleepValue);
        sleepScoreRepo.uploadPendingScores();
        NotificationScheduler.initAll();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("digestive assistant sleep trend", true).apply();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("digestive assistant sleep blog card", true).apply();

        DailyRefresher.getInstance().onAppOpened();
        if (hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).refreshHome();
        }

    }

    /**
     * Unlike sleep, stress keeps the exact chosen time in scoresOn.
     */
    private void saveStressLog(float stressValue, Calendar calendar) {
        AnalyticsLogger.logEvent("logged_stress");
        long timestamp = System.currentTimeMillis();
        long scoresOn = calendar.getTimeInMillis();
        PoopRepository stressRepo = new PoopRepository(AppSettings.getUserId(), timestamp, scoresOn, stressValue);
        stressRepo.uploadPending();
        NotificationScheduler.initAll();
        DailyRefresher.getInstance().onAppOpened();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("digestive assistant stress trend", true).apply();

        if (hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).refreshHome();
        }

    }

    /**
     * Builds a SymptomLogEntry from the stool form score, passing a fixed long constant as its
     * fourth argument, then inserts and uploads it. It reschedules notifications and refreshes,
     * and notifies poopLogListener last, after the home refresh.
     */
    private void savePoopLog(float poopValue, Calendar calendar) {
        AnalyticsLogger.logEvent("logged_poop");
        long timestamp = System.currentTimeMillis();
        long createdOn = calendar.getTimeInMillis();
        SymptomLogDao symptomLogTable = new SymptomLogDao();
        symptomLogTable.insertEntry(new SymptomLogEntry(AppSettings.getUserId(), timestamp, createdOn, 946684800005L, poopValue), false);
        symptomLogTable.upload();
        NotificationScheduler.initAll();
        DailyRefresher.getInstance().onAppOpened();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("digestive assistant poop average", true).apply();
        if (hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).refreshHome();
        }

        if (poopLogListener != null) {
            poopLogListener.onFinished();
        }
    }

    /**
     * Clears the stored meal log state, then starts the meal screen with request code 1 from the
     * host and closes the sheet.
     */
    private void onMealClick(View v) {
        AnalyticsLogger.logEvent("pressed_log_meal_fam");
        AppSettings.resetMealLogState();
        Intent intent = new Intent(hostActivity, MealLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        hostActivity.startActivityForResult(intent, 1);
        dismiss();
    }

    /**
     * Starts the breath test from the host with false as the second argument, then closes the
     * sheet.
     */
    private void onBreathClick(View v) {
        AnalyticsLogger.logEvent("pressed_log_breath_fam");
        AppUtils.startBreathTest(hostActivity, false);
        dismiss();
    }

    /**
     * Applies the same height matching as the slider tiles, here to the notes container.
     */
    private void onNotesClick(View v) {
        ViewGroup.LayoutParams params = loggingNotesLayout.getLayoutParams();
        loggingNotesLayout.setLayoutParams(matchLayoutHeight(params, menuLayout));

        showNotesPanel(true);
        AnalyticsLogger.logEvent("pressed_log_note_fam");
        tutorialsButton.setVisibility(View.GONE);

    }

    /**
     * Mutates and returns the same params object. getHeight reads 0 if the menu has not been laid
     * out yet.
     */
    private ViewGroup.LayoutParams matchLayoutHeight(ViewGroup.LayoutParams params, LinearLayout layout) {
        int layoutHeight = layout.getHeight();
        params.height = layoutHeight;
        return params;
    }

    /**
     * Returns the repository's list as is. onCreateView treats an empty list as having no answers.
     */
    private List<Answer> loadAnswers() {
        AnswerTable answerTable = new AnswerTable();
        List<Answer> answerList = answerTable.getRecentAnswers(AppSettings.getUserId());
        return answerList;
    }

    /**
     * Truncates toward zero, so 6.5 gives "6".
     */
    private String formatMajorScore(double score) {
        return String.valueOf((int) score);
    }

    /**
     * First decimal digit: 6.5 → 65 % 10 = 5. The product is truncated, not rounded, so 6.45 gives
     * 4.
     */
    private String formatMinorScore(double score) {
        return String.valueOf((int) (score * 10) % 10);
    }

    /**
     * The dot and both score digits get the same color for the given score.
     */
    private void updateScoreColors(float score) {
        scoreDot.setTextColor(AppUtils.scoreColor(score));
        scoreMajorText.setTextColor(AppUtils.scoreColor(score));
        scoreMinorText.setTextColor(AppUtils.scoreColor(score));
    }

    /**
     * Inverse of scoreToSeekProgress, without the stool offset. Non-stool scales by 10/20, so
     * progress 13 gives 6.5. Stool maps 1:1, so progress 3 gives 3.0, and the listener adds 1 to
     * reach score 4.
     */
    private float progressToScore(int progress, boolean isPoop) {

        int maxProgress;
        int maxValue;

        if (isPoop) {
            maxProgress = 6;
            maxValue = 6;
        } else {
            maxProgress = 20;
            maxValue = 10;
        }

        float unscaledProgressFraction = (float) maxValue / maxProgress;

        float score = progress * unscaledProgressFraction + 0.0f;
        return score;
    }

    /**
     * Maps a score to slider progress. Non-stool multiplies by 20/10 and rounds, so 6.5 gives 13
     * and 6.3 gives round(12.6) = 13. For stool, minProgress is 0, which subtracts 1 after
     * rounding, so score 4 gives progress 3; for non-stool, minProgress 1 adds nothing.
     */
    private int scoreToSeekProgress(double score, boolean isPoop) {

        int maxProgress;
        int maxValue;
        int minProgress = 1;

        if (isPoop) {
            maxProgress = 6;
            maxValue = 6;
            // stool form scores start at 1, progress starts at 0
            minProgress = 0;
        } else {
            maxProgress = 20;
            maxValue = 10;
        }

        double unscaledProgessFraction = (double) maxProgress / maxValue;
        int progress = (int) Math.round(score * unscaledProgessFraction) + (minProgress - 1);
        return progress;
    }

    /**
     * Builds, but does not show, a time picker seeded from logCalendar's hour and minute. It uses
     * 24-hour mode when the device setting is on. The chosen time goes through onLogTimeSet to the
     * given button.
     */
    private TimePickerDialog createLogTimePicker(Button button) {
        boolean is24hour = DateFormat.is24HourFormat(getContext());
        Dialog dialog = new TimePickerDialog(getContext(),
                (timePicker, hour, minute) -> onLogTimeSet(button, timePicker, hour, minute),
                logCalendar.get(Calendar.HOUR_OF_DAY), // initial time
                logCalendar.get(Calendar.MINUTE),
                is24hour);
        dialog.setTitle(R.string.dialog_select_time);
        return ((TimePickerDialog) dialog);
    }

    /**
     * Sets the sheet style before super.onCreate, then reads the arguments. A missing string key
     * yields null, which is replaced by an empty string, so prevDestination is not null when
     * passed to child fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        if (getArguments() != null) {
            daysOffset = getArguments().getInt("days offset");
            nextDestination = getArguments().getInt("next destination");
            // Neither factory sets this key, so it reads as 0 and the existing-log path in
            // showSymptomPanel is skipped.
            symptomLoggedOn = getArguments().getLong("symptom_logged_on");
            prevDestination = getArguments().getString("prev destination");
            returnToDailyCard = getArguments().getBoolean("return to daily card");
        }

        if (prevDestination == null)
            prevDestination = "";
        super.onCreate(savedInstanceState);
    }

    /**
     * Public wrapper that lets other classes close the sheet.
     */
    public void dismissSheet() {
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AppUtils.hideKeyboard(hostActivity.getWindow().getDecorView());
    }
}
