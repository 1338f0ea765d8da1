/*
 * Drives the food search screen. A search box and a sort toggle feed a list adapter, a filter
 * button opens a filter screen in the fragment frame, and a scan button opens the barcode scanner.
 * Each edit of the box is passed to the adapter's filter, and the first unfiltered load is posted
 * once the view is attached. A guided walkthrough runs over the list: its step lives in the
 * preferences key "6wp walkthrough steps", and taps and timed callbacks on one handler move it
 * forward. advanceWalkthrough reads that step to pick which overlay to show, and the pending
 * callbacks are cleared when the view is destroyed.
 */
package com.prirovo.pressdemo;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnimRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.Barcode.BarcodeCaptureActivity;

import java.util.Arrays;
import java.util.Objects;

import app.charts.AnalyticsLogger;
import app.database.FoodSearchAdapter;

/**
 * The food search screen that loads a search bar
 * and all foods available for gut response recording.
 */
public class FoodSearchFragment extends Fragment {


    /**
     * Package-private so that FilterChangeListener can rewrite it with the active filter count
     * after each filter is applied.
     */
    TextView filterLabel;
    private TextView sortLabel;
    private ImageView sortIcon;

    /**
     * Walkthrough overlay: hidden on creation, shown by steps 3 and 4 and by the closing search
     * prompt, and hidden again by a timer 7 s after step 6 starts.
     */
    public LinearLayout detailScreen;
    public ImageView searchIcon;
    public RelativeLayout loadingContainer;
    private RecyclerView recyclerView;
    /**
     * Public and used by FilterChangeListener; this fragment reads its group, component and status
     * filters back when opening the filter screen, and its sort mode when cycling the sort.
     */
    public FoodSearchAdapter foodAdapter;

    private CoordinatorLayout coordinatorLayout;
    private SwitchCompat personalResponseSwitch;
    /**
     * Set in onCreateView and read by FilterChangeListener and every walkthrough step, so it is
     * null until the view has been created.
     */
    public View rootView;
    // The walkthrough's delayed steps, dropped with the view they change.
    private final Handler walkthroughHandler = new Handler();


    public FoodSearchFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run, and that is where the action bar gets hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_food_search, container, false);
        AnalyticsLogger.logEvent("viewed_food_search_screen");

        coordinatorLayout = rootView.findViewById(R.id.food_search_layout);
        detailScreen = (LinearLayout) rootView.findViewById(R.id.reset_food_detail_screen1);
        detailScreen.setVisibility(View.GONE);
        final EditText searchInput = (EditText) rootView.findViewById(R.id.et_food_search);
        searchIcon = (ImageView) rootView.findViewById(R.id.fd_search_icon);
        View foodScan = rootView.findViewById(R.id.foodScanner);

        // The keyboard is laid over the screen without resizing or panning; the mode is set on the
        // activity's window, not only on this fragment's views.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // One preferences instance is captured by the listeners and walkthrough callbacks below,
        // which read and write the walkthrough step through it.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing matters only at step 3, while the search prompt is up. The new step is
                // stored before advanceWalkthrough runs, so it reads 4 and shows the select-pear
                // step. Only "pear" and "Pear" match exactly; "PEAR" or "pear " do not, and once
                // the step is 4, typing "pear" again does nothing.
                boolean isWalkthrough = sharedPrefs.getInt("6wp walkthrough steps", -1) == 3;
                if (isWalkthrough) {
                    if (s.toString().equals("pear") || s.toString().equals("Pear")) {
                        sharedPrefs.edit().putInt("6wp walkthrough steps", 4).apply();
                        advanceWalkthrough();
                    }
                }
            }

            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters with the whole text, and the icon becomes a close button
                // while there is text. An empty or null text refilters with "", the same query the
                // initial load uses.
                if (s != null) {
                    foodAdapter.getFilter().filter(s.toString());
                    if (s.toString().isEmpty()) {
                        searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
                    } else {
                        searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_white));
                    }
                } else {
                    foodAdapter.getFilter().filter("");
                    searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
                }
            }
        });

        // The icon only acts as a clear button: with null or empty text it does nothing. Otherwise
        // it empties the box, which through the watcher refilters with "", and hides the keyboard.
        // showSelectPearStep triggers it with callOnClick.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchInput.getText() == null) {
                    return;
                } else if (searchInput.getText().toString().isEmpty()){
                    return;
                } else {
                    searchInput.setText("");
                    searchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search));
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        loadingContainer = rootView.findViewById(R.id.food_search_loading_container);
        filterLabel = rootView.findViewById(R.id.tv_filter);
        sortLabel = rootView.findViewById(R.id.tv_sort_by_selected);
        sortIcon = rootView.findViewById(R.id.iv_sort_by_selected);
        recyclerView = rootView.findViewById(R.id.food_search_recycler_view);

        foodAdapter = new FoodSearchAdapter(true);
        foodAdapter.setActivity((AppCompatActivity) requireActivity());
        recyclerView.setAdapter(foodAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        personalResponseSwitch = rootView.findViewById(R.id.switch_personal_response);
        personalResponseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                foodAdapter.setHighlightMode(isChecked);
                setPersonalResponseOn(isChecked);
            }
        });
        // setChecked fires the listener above only when the saved value differs from the switch's
        // current state, so the saved value reaches the adapter's highlight mode through it.
        personalResponseSwitch.setChecked(isPersonalResponseOn());

        Intent intent = requireActivity().getIntent();
        // Only a launching intent whose action is ACTION_SEARCH is handled; its query extra is
        // shown in a long toast, and any other action, or none, does nothing.
        if (intent.getAction() != null) {
            if (Objects.equals(intent.getAction(), Intent.ACTION_SEARCH)) {

                String query = intent.getStringExtra(SearchManager.QUERY);
                Toast.makeText(requireActivity(), "2131823647" + query, Toast.LENGTH_LONG).show();
            }
        }

        // The loading view is shown before the first unfiltered load starts. The adapter hides it
        // once results arrive and finds it through the activity, so the load starts once this
        // view is attached.
        loadingContainer.setVisibility(View.VISIBLE);
        rootView.post(() -> foodAdapter.getFilter().filter(""));

        filterLabel.setOnClickListener(view -> onFilterClicked(sharedPrefs, view));
        sortLabel.setOnClickListener(view -> onSortClicked(sharedPrefs, view));
        foodScan.setOnClickListener(this::onScannerClicked);

        // Three walkthrough entry points, each requiring "User progress" of 11. With "Testing
        // Tool" at its default and step 2, the advance at 500 ms moves to step 3. With "Filter",
        // the step becomes 4 at 450 ms, so the advance at 500 ms opens the select-pear step; with
        // "Recipe" it becomes 6 and opens the closing prompt. apply() updates the in-memory value
        // at once, so the later read sees it.
        if (Objects.equals(sharedPrefs.getString("Testing Tool", "Testing Tool"), "Testing Tool") && sharedPrefs.getInt("6wp walkthrough steps", -1) == 2 && sharedPrefs.getInt("User progress", -1) == 11) {
            walkthroughHandler.postDelayed(this::advanceWalkthrough, 500);
        } else if (Objects.equals(sharedPrefs.getString("Testing Tool", "Testing Tool"), "Filter") && sharedPrefs.getInt("User progress", -1) == 11) {
            walkthroughHandler.postDelayed(() -> advanceToStepFour(sharedPrefs), 450);
            walkthroughHandler.postDelayed(this::advanceWalkthrough, 500);
        } else if (Objects.equals(sharedPrefs.getString("Testing Tool", "Testing Tool"), "Recipe") && sharedPrefs.getInt("User progress", -1) == 11) {
            walkthroughHandler.postDelayed(() -> advanceToStepSix(sharedPrefs), 450);
            walkthroughHandler.postDelayed(this::advanceWalkthrough, 500);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.food_search_menu, menu);

        // Hides the support action bar, if the activity has one, each time the menu is built.
        if (((AppCompatActivity)requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity)requireActivity()).getSupportActionBar().hide();
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the menu on every resume reruns onCreateOptionsMenu, which hides the action
        // bar again.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending callback, including the delayed advanceWalkthrough
        // chain and the 7 s hide, before the views they touch go away.
        walkthroughHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * <p>Replaces the root fragment currently displayed
     * in this fragment's layout frame with a new fragment. Only a single fragment (here referred to as
     * the "root fragment") can be placed in the layout frame:
     * {@code FrameLayout R.id.fragment_food_lib_layout}.
     * Use this method to replace the root fragment with another fragment.
     *
     * @param frag The new root fragment to be displayed.
     * @param tag A tag for the new fragment to identify it within the
     *            backstack.
     * @param addToBackStack Indicates whether the transaction should be added
     *                       to the backstack or not.
     * @param animIn First animation argument: animation for new root fragment.
     * @param animOut Second animation argument: animation for previous root fragment.
     */
    private void replaceRootFragment(Fragment frag,
                                     String tag,
                                     boolean addToBackStack,
                                     @AnimRes int animIn,
                                     @AnimRes int animOut) {
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        // Once the state is saved, a commit would throw IllegalStateException, so the replacement
        // is skipped without notice and the tap has no effect.
        if (!manager.isStateSaved()) {
            /* State has not been saved yet, can do a safe transaction. */
            manager.popBackStack("root fragment", 0);
            FragmentTransaction trans = manager.beginTransaction().setCustomAnimations(animIn, animOut)
                    .replace(R.id.fragment_food_lib_layout, frag, tag);
            if(addToBackStack) {
                trans.addToBackStack("root fragment");
            }
            trans.commit();
        }
    }

    private void onFilterClicked(SharedPreferences sharedPrefs, View v) {
        // The filter screen opens with the adapter's current group, component and status. Its
        // listener gets this fragment, so the results, empty views and label update when a filter
        // is applied.
        FoodFilterFragment filterFragment = FoodFilterFragment.newInstance(foodAdapter.groupId,
                foodAdapter.componentFilter, foodAdapter.statusFilter);
        filterFragment.setFilterListener(new FilterChangeListener(this));
        replaceRootFragment(filterFragment, "DailyCardFilterFragment", true,
                R.anim.slide_up, R.anim.cwac_cam2_fade_out);

        if (((AppCompatActivity)requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity)requireActivity()).getSupportActionBar().hide();
        }


        // Step 1 is stored when the sort hint appears; a filter tap then moves to step 5, whose
        // prompt follows 800 ms later.
        if (sharedPrefs.getInt("User progress", -1) == 11 && sharedPrefs.getInt("6wp walkthrough steps", -1) == 1) {
            sharedPrefs.edit().putInt("6wp walkthrough steps", 5).apply();
            advanceWalkthrough();
        }
    }

    private void onScannerClicked(View view) {
        AnalyticsLogger.logEvent("pressed_food_scanner_button");
        Intent intent = new Intent(requireActivity(), BarcodeCaptureActivity.class);
        intent.putExtra("arg_barcode_starting_activity", 2);
        startActivity(intent);
    }

    private void onSortClicked(SharedPreferences sharedPrefs, View v) {
        // The sort changes before the walkthrough check, so at step 3 one tap both re-sorts and
        // moves to step 6, the closing search prompt.
        cycleSortOrder();
        if (sharedPrefs.getInt("User progress", -1) == 11 && sharedPrefs.getInt("6wp walkthrough steps", -1) == 3) {
            sharedPrefs.edit().putInt("6wp walkthrough steps", 6).apply();
            advanceWalkthrough();
        }

    }

    private void cycleSortOrder() {
        // Worked cycle: 1 goes to 2, 2 to 3, 3 to 4 and 4 back to 1.
        int sortMode = foodAdapter.getSortMode();
        // Sort modes run from 1 to 4 and wrap around
        sortMode = sortMode == 4 ? 1 :
                sortMode + 1;
        foodAdapter.setSortMode(sortMode);
        // updateVisibleItems runs before notifyDataSetChanged, so the redraw sees its result in
        // the new mode.
        foodAdapter.updateVisibleItems();
        foodAdapter.notifyDataSetChanged();
        // Modes 1 and 2 share the FODMAP label and 3 and 4 are the two letter orders; each pair is
        // told apart by the same arrow turned 90 or 270 degrees.
        switch(sortMode) {
            case 1:
                sortLabel.setText("FODMAP");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(90);
                sortIcon.setColorFilter(getResources().getColor(R.color.primaryColor));
                break;
            case 2:
                sortLabel.setText("FODMAP");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(270);
                sortIcon.setColorFilter(getResources().getColor(R.color.primaryColor));
                break;
            case 3:
                sortLabel.setText("A to Z");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(90);
                sortIcon.setColorFilter(getResources().getColor(R.color.primaryColor));
                break;
            case 4:
                sortLabel.setText("Z to A");
                sortIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_forward_arrow, null));
                sortIcon.setRotation(270);
                sortIcon.setColorFilter(getResources().getColor(R.color.primaryColor));
                break;
        }

    }

    /**
     * Adding 0.5 before the cast rounds non-negative values to the nearest pixel: 25 dp at density
     * 2.625 is 65.625, plus 0.5 is 66.125, giving 66.
     */
    public static int dpToPx(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }



    /**
     * Reads the stored step and shows its overlay. Steps 2 and 5 only schedule later work, and any
     * other value, such as 1 or the default -1, changes nothing on screen.
     */
    private void advanceWalkthrough() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        MainActivity mainActivity = (MainActivity)getActivity();
        TextView walkthroughText = rootView.findViewById(R.id.walkthrough_text);
        FrameLayout promptHeader = rootView.findViewById(R.id.prompt_header);
        FrameLayout promptFocus = rootView.findViewById(R.id.prompt_focus);
        ImageView nextBtn = rootView.findViewById(R.id.next_btn);
        LinearLayout fdSearchContainer = rootView.findViewById(R.id.food_search_bar);
        // A measure spec of 0 is UNSPECIFIED, so the bar reports its natural content height even
        // before layout; steps 3 and 4 size the focus frame from it.
        fdSearchContainer.measure(0, 0);
        int fdSrchHeight = fdSearchContainer.getMeasuredHeight();

        switch (sharedPrefs.getInt("6wp walkthrough steps", -1)) {
            case 2:
                // Step 2 only moves to 3 and calls this method again 800 ms later, which then
                // shows the search prompt.
                sharedPrefs.edit().putInt("6wp walkthrough steps", 3).apply();
                walkthroughHandler.postDelayed(this::advanceWalkthrough, 800);
                break;
            case 3:
                // step 3 - prompt the user to search, focused on the search bar
                detailScreen.setVisibility(View.VISIBLE);

                FrameLayout promptFooter = rootView.findViewById(R.id.prompt_footer);
                promptFooter.setOnClickListener(FoodSearchFragment::onPromptFooterClicked);

                // The focus frame covers just the search bar row, and the header above it
                // collapses to nothing.
                promptFocus.getLayoutParams().height = fdSrchHeight;
                promptHeader.getLayoutParams().height = 0;

                walkthroughText.setVisibility(View.VISIBLE);
                SpannableStringBuilder wpFS_selectGuide = new SpannableStringBuilder(getResources().getString(R.string.reset_week_screen3_search));
                // Characters 39 to 43 of the resource text are bolded. The text must be at least
                // 43 characters long or setSpan throws IndexOutOfBoundsException, so editing or
                // translating the string affects this step.
                wpFS_selectGuide.setSpan(new StyleSpan(Typeface.BOLD), 39, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                walkthroughText.setText(wpFS_selectGuide);
                mainActivity.prepareFoodSearchStep();
                nextBtn.setVisibility(View.GONE);
                break;
            case 4:
                // step 4 - ask the user to select pear
                detailScreen.setVisibility(View.VISIBLE);

                RelativeLayout personalResponseBar = rootView.findViewById(R.id.personal_response_container);
                personalResponseBar.measure(0, 0);
                int personalResponseHeight = personalResponseBar.getMeasuredHeight();

                // The focus frame spans 1.7 times the search bar plus the response bar: for 150
                // and 120 px that is 270 × 1.7 = 459 px.
                promptFocus.getLayoutParams().height = (int) ((fdSrchHeight+personalResponseHeight) * 1.7);
                promptHeader.getLayoutParams().height = 0;

                walkthroughText.setVisibility(View.VISIBLE);
                TextView walkthroughTextHeader = rootView.findViewById(R.id.walkthrough_text_header);
                walkthroughTextHeader.setVisibility(View.GONE);
                walkthroughText.setText("Select Pear");

                String userPref = sharedPrefs.getString("Testing Tool", "Testing Tool");
                boolean hasSelectedFilter = userPref.equals("Filter");
                // On the Filter path the next step runs at once. Otherwise it waits 4.5 s, then
                // proceeds only if foodAdapter.isDialogShowing() is true; with no retry, the step
                // stays at 4.
                int timeDelay = hasSelectedFilter ? 0 : 4500;
                walkthroughHandler.postDelayed(() -> showSelectPearStep(hasSelectedFilter, sharedPrefs, promptFocus, promptHeader, mainActivity, walkthroughText, nextBtn), timeDelay);
                break;
            case 5:
                // Step 5, reached by tapping the filter, shows the next prompt after 800 ms.
                walkthroughHandler.postDelayed(() -> showNextPrompt(walkthroughText, nextBtn, promptFocus, promptHeader), 800);
                break;
            case 6:
                // Step 6 shows the closing search prompt after 1 s and hides the overlay at 7 s,
                // so the prompt stays up for about 6 s.
                walkthroughHandler.postDelayed(() -> showSearchPrompt(sharedPrefs, walkthroughText, nextBtn, promptFocus, promptHeader), 1000);
                walkthroughHandler.postDelayed(this::hideDetailScreen, 7000);
                break;
        }
    }

    /**
     * Used only by the Filter entry point in onCreateView, 50 ms before the advance that reads
     * this value.
     */
    private static void advanceToStepFour(SharedPreferences sharedPrefs) {
        sharedPrefs.edit().putInt("6wp walkthrough steps", 4).apply();
    }

    /**
     * Used only by the Recipe entry point in onCreateView, 50 ms before the advance that reads
     * this value.
     */
    private static void advanceToStepSix(SharedPreferences sharedPrefs) {
        sharedPrefs.edit().putInt("6wp walkthrough steps", 6).apply();
    }

    private void hideDetailScreen() {
        detailScreen.setVisibility(View.GONE);
    }

    private static void onPromptFooterClicked(View view){
    }


    private void showSearchPrompt(SharedPreferences sharedPrefs, TextView walkthroughText, ImageView nextBtn, FrameLayout promptFocus, FrameLayout promptHeader) {
        // Resetting "Testing Tool" to its default keeps the Filter and Recipe entry points in
        // onCreateView from matching again.
        sharedPrefs.edit().putString("Testing Tool", "Testing Tool").apply();

        detailScreen.setVisibility(View.VISIBLE);
        SpannableStringBuilder endSt = new SpannableStringBuilder(getResources().getString(R.string.reset_week_food_search_txt1));
        // Start and end refer to the points where the span will apply
        endSt.setSpan(new StyleSpan(Typeface.BOLD), 44, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        walkthroughText.setText(endSt);
        nextBtn.setVisibility(View.GONE);
        promptHeader.getLayoutParams().height = 0;
        promptFocus.getLayoutParams().height = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(getContext(), 230.0F), dpToPx(getContext(), 25.0F), 10, 10);
    }

    // WP how to pick up a pear step 2
    private void showSelectPearStep(boolean hasSelectedFilter, SharedPreferences sharedPrefs, FrameLayout promptFocus, FrameLayout promptHeader, MainActivity mainActivity, TextView walkthroughText, ImageView nextBtn) {
        // Runs only if the adapter reports a dialog showing or the Filter path was taken.
        if (foodAdapter.isDialogShowing() || hasSelectedFilter) {
        // Resets "Testing Tool" so the Filter entry does not repeat. If the box holds text, the
        // icon's click handler then clears it, refilters to the full list and hides the keyboard.
        sharedPrefs.edit().putString("Testing Tool", "Testing Tool").apply();
        searchIcon.callOnClick();

        // Both frames collapse to 0, so nothing is spotlighted while the explanation shows.
        promptFocus.getLayoutParams().height = 0;
        promptHeader.getLayoutParams().height = 0;
        mainActivity.prepareFoodSearchStep();
        walkthroughText.setText(AppUtils.highlightWords(getResources().getString(R.string.reset_week_screen3_txt10), Arrays.asList("Fructose", "Sorbitol", "low FODMAP alternative!")));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(getContext(), 50.0F), dpToPx(getContext(), 160.0F), dpToPx(getContext(), 50.0F), 10);
        // Moves the text to 50 dp side margins and 160 dp from the top, converted to pixels for
        // this screen's density.
        walkthroughText.setLayoutParams(params);
        nextBtn.setVisibility(View.VISIBLE);
        // The next button leads to the sort hint, which stores step 1.
        nextBtn.setOnClickListener(view -> showSortHintStep(sharedPrefs, nextBtn, promptFocus, walkthroughText, view));
        }
    }

    // WP how to pick up a pear step 3
    private void showSortHintStep(SharedPreferences sharedPrefs, ImageView nextBtn, FrameLayout promptFocus, TextView walkthroughText, View view) {
        // Step 1 is what onFilterClicked waits for, so the next filter tap moves on to step 5.
        sharedPrefs.edit().putInt("6wp walkthrough steps", 1).apply();
        nextBtn.setVisibility(View.GONE);
        // Only the focus frame is resized; the header keeps the 0 height the select-pear step gave
        // it.
        promptFocus.getLayoutParams().height = dpToPx(getContext(), 110.0F);

        SpannableStringBuilder sortHint = new SpannableStringBuilder(getResources().getString(R.string.reset_week_screen3_txt11));
        // Characters 5 to 11 are bolded, so the resource text must be at least 11 characters long.
        sortHint.setSpan(new StyleSpan(Typeface.BOLD), 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        walkthroughText.setText(sortHint);

        // The text margin is placed at 63% of the screen width, so a 1080 px screen gives a left
        // margin of 680 px.
        int screenWidth = AppUtils.getScreenWidth();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (screenWidth * 0.63), 15, 10, 10);
        walkthroughText.setLayoutParams(params);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.setMargins((int) (screenWidth * 0.67), dpToPx(getContext(), 25.0F), 10, 10);

    }

    // WP how to pick up a pear step 4
    private void showNextPrompt(TextView walkthroughText, ImageView nextBtn, FrameLayout promptFocus, FrameLayout promptHeader) {
        // Places the text at 40 dp left, 20 dp top and 50 dp right, then frames an 80 dp spotlight
        // under a 55 dp header. The next button leads to the FODMAP hint.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(getContext(), 40.0F), dpToPx(getContext(), 20.0F), dpToPx(getContext(), 50.0F), 10);
        walkthroughText.setLayoutParams(params);
        walkthroughText.setText(getResources().getString(R.string.reset_week_screen3_txt12));
        nextBtn.setVisibility(View.VISIBLE);
        promptFocus.getLayoutParams().height = dpToPx(getContext(), 80.0F);
        promptHeader.getLayoutParams().height = dpToPx(getContext(), 55.0F);
        nextBtn.setOnClickListener(view -> showFodmapHint(walkthroughText, nextBtn, view));
    }

    private void showFodmapHint(TextView walkthroughText, ImageView nextBtn, View view) {
        Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_up_white);
        // The font ascent is negative, measured upward from the baseline, so negating it gives the
        // icon's side: an ascent of -33 px yields a 33 × 33 px arrow.
        Float lineHeight = walkthroughText.getPaint().getFontMetrics().ascent;
        image.setBounds(0, 0, (int) (-lineHeight), (int) (-lineHeight));

        SpannableString step3 = new SpannableString(getResources().getString(R.string.reset_week_screen3_txt13));
        // The arrow replaces the single character at index 71 and sits on the baseline; the text
        // needs at least 116 characters for the last bold span.
        step3.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), 71, 72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        step3.setSpan(new StyleSpan(Typeface.BOLD), 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        step3.setSpan(new StyleSpan(Typeface.BOLD), 64, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        step3.setSpan(new StyleSpan(Typeface.BOLD), 105, 116, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        walkthroughText.setText(step3);
        // Nothing further is scheduled from here, and the next button is hidden.
        nextBtn.setVisibility(View.GONE);
    }

    private void setPersonalResponseOn(boolean value) {
        // Stored under "personal response switch" and read back with a default of false when the
        // view is created, so the switch and highlight mode persist across visits.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("personal response switch", value).apply();
    }

    private boolean isPersonalResponseOn() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("personal response switch", false);
    }
}
