/*
 * Builds a meal from chosen items and saves it. The choices live in mealAdapter.selectedItems, a
 * map from item id to a SelectedItem holding the item, a multiplier and its ingredients. Every
 * change to that map is followed by refreshMealView, which redraws the chosen list and recomputes
 * FODMAP points from the expanded contents. logMeal saves through MealDao, deletes the edited log
 * if there is one, starts the uploads and shows the overview in the fragment frame. Once
 * loggedMeal is set, leaving the screen returns RESULT_OK. Photos are copied into the app's files
 * folder, and only their file names are kept.
 */
package com.prirovo.pressdemo;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.pressdemo.Barcode.BarcodeCaptureActivity;
import com.prirovo.pressdemo.Barcode.IngredientsScannerActivity;
import com.prirovo.pressdemo.DataTypes.Combo;
import com.prirovo.pressdemo.DataTypes.ComboContent;
import com.prirovo.pressdemo.DataTypes.Food;
import com.prirovo.pressdemo.DataTypes.Meal;
import com.prirovo.pressdemo.DataTypes.MealContent;
import com.prirovo.pressdemo.DataTypes.MealWrapper;
import com.prirovo.pressdemo.DataTypes.Prediction;
import com.prirovo.pressdemo.DataTypes.Units;
import com.prirovo.pressdemo.Dialogs.MealOverviewFragment;
import com.prirovo.pressdemo.app.viewmodels.FoodSearchViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.charts.AnalyticsLogger;
import app.charts.FodmapCalculator;
import app.database.FoodSearchAdapter;
import app.database.FoodSuggestion;
import app.database.MealDao;
import app.database.MealLogFoodAdapter;
import app.database.MealLogRepository;
import app.database.MealSearchFilter;
import app.database.SelectedFoodAdapter;
import app.dialogs.AddComponentDialog;
import app.dialogs.DualSelectionDialog;
import app.dialogs.MealImageDialog;
import app.dialogs.MealLoggingIconDialog;
import app.fragments.ActivityResult;
import app.fragments.CameraCapture;
import app.fragments.EventBus;
import app.fragments.IndexedTable;
import app.servings.BarcodeServingsFragment;
import lorrelio.LorreLioKt;

/**
 * Logs a meal: the user searches foods, meals and recipes (local and branded), picks them with
 * their amounts, sets the time and an optional photo, and saves. The saved meal is shown in
 * MealOverviewFragment, whose Done returns RESULT_OK to the caller (request code 1 from the hub).
 * With "is_edit" the meal in "meal_wrapper" is loaded and replaces its log when saved.
 */
public class MealLogActivity extends AppCompatActivity {

    /**
     * Milliseconds in one day, used to shift the default meal time by days_offset whole days.
     */
    private static final long DAY_MS = 86_400_000L;
    /**
     * Request codes that onActivityResult uses to tell the scanner result from the gallery result.
     */
    private static final int REQUEST_SCAN = 2;
    private static final int REQUEST_GALLERY = 3;
    /**
     * Result code of the scanner's "scan the ingredients instead" button (NoMatchFragment).
     */
    private static final int RESULT_SCAN_INGREDIENTS = 101;
    /**
     * Tag given to every servings fragment, so that finish can find the one on screen.
     */
    private static final String TAG_SCANNER_RESULT = "scanner result";

    /**
     * Public and shared: PredictionTask reaches it through its activity reference.
     */
    public MealLogFoodAdapter mealAdapter;
    private SelectedFoodAdapter selectedAdapter;

    private EditText searchText;
    private TextView mealTimeText;
    private TextView selectedHeading;
    private TextView mealPointsText;
    private ImageView photoView;
    private TextView walkthroughText;
    private View fragmentFrame;

    /**
     * Meal time in epoch milliseconds. It is set from the extras and changed by pickTime.
     */
    private long consumedOn;
    /**
     * Whole days added to now for the default meal time.
     */
    private int daysOffset;
    /**
     * The meal being edited ("is_edit"), or null for a new meal.
     */
    private MealWrapper editedMeal;
    /**
     * The meal saved by this screen, shown in the overview; null until saved.
     */
    private MealWrapper loggedMeal;
    /**
     * File name of the meal photo in the app's files folder, or null.
     */
    private String photo;
    /**
     * Set by takePhoto and pickFromGallery. copyPhoto reads it to decide whether the new picture
     * also goes onto the meal already saved.
     */
    private boolean photoForLoggedMeal;
    /**
     * Kept in a field because the camera callback reads its image URI after the launch.
     */
    private CameraCapture cameraCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_log);

        Intent intent = getIntent();
        daysOffset = intent.getIntExtra("days_offset", 0);
        // Without a consumed_on extra, the meal time is now shifted by whole days; days_offset -1
        // gives this time yesterday. The product is computed as a long because DAY_MS is a long.
        consumedOn = intent.getLongExtra("consumed_on", System.currentTimeMillis() + daysOffset * DAY_MS);

        searchText = findViewById(R.id.et_meal_search);
        mealTimeText = findViewById(R.id.tv_meal_time);
        selectedHeading = findViewById(R.id.tv_selected_heading);
        mealPointsText = findViewById(R.id.tv_meal_points);
        photoView = findViewById(R.id.iv_meal_photo);
        walkthroughText = findViewById(R.id.tv_meal_log_walkthrough);
        fragmentFrame = findViewById(R.id.meal_log_fragment_frame);

        // The adapter must exist before applyExtras, which fills its selection.
        mealAdapter = new MealLogFoodAdapter(this);
        RecyclerView foodList = findViewById(R.id.rv_meal_search);
        foodList.setLayoutManager(new LinearLayoutManager(this));
        foodList.setAdapter(mealAdapter);

        selectedAdapter = new SelectedFoodAdapter(this);
        RecyclerView selectedList = findViewById(R.id.rv_selected_foods);
        selectedList.setLayoutManager(new LinearLayoutManager(this));
        selectedList.setAdapter(selectedAdapter);

        // Typing filters the local foods; the search key also asks the branded food search.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change refilters the local list with the full current text.
                mealAdapter.getFilter().filter(s.toString());
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // enableSearch is called before filter, so it applies to this same pass. Returning
            // true consumes the key; any other action returns false so the default handling still
            // runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                ((MealSearchFilter) mealAdapter.getFilter()).enableSearch();
                mealAdapter.getFilter().filter(searchText.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });

        // The back arrow goes through the same onBackPressed logic as the system back button.
        findViewById(R.id.iv_meal_log_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.iv_meal_scanner).setOnClickListener(v -> openScanner());
        findViewById(R.id.btn_log_meal).setOnClickListener(v -> logMeal());
        mealTimeText.setOnClickListener(v -> pickTime());
        photoView.setOnClickListener(v -> onPhotoClicked());
        walkthroughText.setOnClickListener(v -> v.setVisibility(View.GONE));
        // Keeps the frame's visibility in step with the back stack, hiding it once the last
        // fragment is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateFragmentFrame);

        // applyExtras may change consumedOn and photo, so it runs before showMealTime and
        // refreshMealView draw them.
        applyExtras(intent);
        showMealTime();
        refreshMealView();
        startFromStoredPage();
    }

    /**
     * Fills the meal from what the caller hands on: a meal to edit, a recipe, a quick-log photo
     * or a scanned product's ingredients.
     */
    private void applyExtras(Intent intent) {
        if (intent.getBooleanExtra("is_edit", false)) {
            editedMeal = intent.getParcelableExtra("meal_wrapper");
            if (editedMeal != null) {
                // An explicit consumed_on extra wins over the edited meal's own time.
                consumedOn = intent.getLongExtra("consumed_on", editedMeal.consumed_on);
                photo = editedMeal.photo;
                for (FoodSuggestion content : editedMeal.getContents()) {
                    // Each content is selected as a new MealContent with multiplier 1, built from
                    // the edited meal's content rather than the content itself.
                    MealContent copy = new MealContent((MealContent) content);
                    mealAdapter.selectedItems.put(copy.getId(), new MealLogFoodAdapter.SelectedItem(copy, 1f,
                            new ArrayList<>(Collections.singletonList(copy))));
                }
                // Lets the adapter pick up the entries put straight into its map.
                mealAdapter.updateSelection();
            }
        }
        if (intent.getBooleanExtra("is_recipe_log", false)) {
            // The recipe is found by its combo creation time; a missing extra gives 0.
            mealAdapter.selectItem(intent.getLongExtra("recipe_combo_created_on", 0L));
        }
        if (intent.getBooleanExtra("is_quick_log", false)) {
            String path = intent.getStringExtra("photo");
            // The path is wrapped as a file Uri and copied like a gallery pick. photoForLoggedMeal
            // is still false, so the copy becomes this meal's photo.
            if (path != null && !path.isEmpty()) {
                copyPhoto(Uri.fromFile(new File(path)));
            }
        }
        if (intent.getBooleanExtra("is_from_scanned_ingredients", false)) {
            predictScannedProduct(intent);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared before the picker opens, so the shortcut acts only once.
        if (prefs.getBoolean("Photo logging shortcut", false)) {
            prefs.edit().putBoolean("Photo logging shortcut", false).apply();
            clearAndChoosePhoto();
        }
    }

    /**
     * Page 1, set when the meal logging tutorial starts, opens with the explanation of the list's
     * icons.
     */
    private void startFromStoredPage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reset to 0 at once, so the icon dialog appears only on the first opening after the value
        // is set to 1.
        if (prefs.getInt("page number for log meal to start at", 0) == 1) {
            prefs.edit().putInt("page number for log meal to start at", 0).apply();
            AppUtils.showDialog(this, MealLoggingIconDialog.Companion.newInstance(0, true));
        }
    }

    /**
     * Sends the product's label text to the scanner prediction; its answer goes through the view
     * model to the food list, which shows the servings screen for it.
     */
    private void predictScannedProduct(Intent intent) {
        String ingredients = intent.getStringExtra("ingredientsList");
        // One ingredient per line. A missing extra gives a list with one empty entry, and the
        // ArrayList copy makes the list modifiable.
        List<String> list = new ArrayList<>(Arrays.asList((ingredients != null ? ingredients : "").split("\n")));
        String foodName = intent.getStringExtra("foodName");
        // 100 when no serving amount is handed on.
        int amount = intent.getIntExtra("servingAmount", 100);
        String unit = intent.getStringExtra("servingUnit");
        String barcode = intent.getStringExtra("barcode");
        FoodSearchViewModel viewModel = ViewModelProviders.of(this).get(FoodSearchViewModel.class);
        // The list shows progress until onPostExecute clears it, whether the prediction succeeded
        // or not.
        mealAdapter.setRefreshing(true);
        // Null string extras become empty strings before they reach the prediction.
        new PredictionTask(this, viewModel, list, foodName != null ? foodName : "", amount,
                unit != null ? unit : "", barcode != null ? barcode : "").execute();
    }

    /**
     * Runs the prediction in the background and hands the result to the view model on the main
     * thread.
     */
    private static class PredictionTask extends AsyncTask<Void, Void, Prediction> {
        private final MealLogActivity activity;
        private final FoodSearchViewModel viewModel;
        private final List<String> ingredients;
        private final String foodName, unit, barcode;
        private final int amount;

        PredictionTask(MealLogActivity activity, FoodSearchViewModel viewModel, List<String> ingredients,
                       String foodName, int amount, String unit, String barcode) {
            this.activity = activity;
            this.viewModel = viewModel;
            this.ingredients = ingredients;
            this.foodName = foodName;
            this.amount = amount;
            this.unit = unit;
            this.barcode = barcode;
        }

        @Override
        protected Prediction doInBackground(Void... voids) {
            try {
                // Any exception is logged and turned into null, which onPostExecute reports with a
                // toast.
                return LorreLioKt.processIngredients(activity.getApplicationContext(), ingredients, foodName,
                        amount, unit, barcode);
            } catch (Exception e) {
                Log.e("FM", "Ingredient prediction failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Prediction prediction) {
            activity.mealAdapter.setRefreshing(false);
            // A prediction without food_details counts as a failure too.
            if (prediction == null || prediction.food_details == null) {
                Toast.makeText(activity, R.string.toast_prediction_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // As for a looked-up barcode: the reply's contents are per 100 g (parsing leaves the size 0).
            prediction.setServingSize(100);
            // setValue is allowed here because onPostExecute runs on the main thread.
            viewModel.predictionResponse.setValue(prediction);
        }
    }

    public int getUserProgress() {
        // 0 when no progress has been stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("User progress", 0);
    }

    /**
     * Shows the chosen items, the meal's FODMAP points and the photo.
     */
    public void refreshMealView() {
        // Redrawn from the same selectedItems map that the adapter edits.
        selectedAdapter.setGroups(mealAdapter.selectedItems);
        // The heading and the points hide while nothing is chosen.
        boolean empty = mealAdapter.selectedItems.isEmpty();
        selectedHeading.setVisibility(empty ? View.GONE : View.VISIBLE);
        mealPointsText.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            // Points come from the expanded contents, the same list logMeal saves, and are rounded
            // for display: an adjusted total of 12.5 shows as 13.
            FodmapCalculator.MealResult result = new FodmapCalculator().fromContents(collectContents());
            mealPointsText.setText(getString(R.string.meal_log_points, Math.round(result.getFodmapAdjusted())));
        }
        // Runs on every refresh, so a deleted photo file falls back to the placeholder.
        showPhoto();
    }

    /**
     * The next step of the walkthrough kept in "6wp walkthrough steps".
     */
    public void showTutorialStep() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing or negative stored step counts as 0, so the first call shows step 1 and the
        // next shows step 2. The new step is saved before it is shown.
        int step = Math.max(prefs.getInt("6wp walkthrough steps", -1), 0) + 1;
        prefs.edit().putInt("6wp walkthrough steps", step).apply();
        showWalkthroughStep(step);
    }

    public void showWalkthroughStep(int step) {
        // Shows the step and makes the hint visible; tapping it hides it again.
        walkthroughText.setText(getString(R.string.meal_log_walkthrough_step, step));
        walkthroughText.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the chosen item (id), or one ingredient (id) of a chosen meal or recipe (parentId),
     * to change its amount or take it out of the meal.
     */
    public void deleteSelectedItem(Long id, Long parentId) {
        // Nothing can be opened without an id.
        if (id == null) return;
        // An ingredient is found under its parent's key, a top-level item under its own.
        long key = parentId != null ? parentId : id;
        MealLogFoodAdapter.SelectedItem selected = mealAdapter.selectedItems.get(key);
        // Quits quietly if the item has already left the selection.
        if (selected == null) return;

        if (parentId == null) {
            FoodSuggestion item = selected.item;
            AddComponentDialog dialog = new AddComponentDialog();
            // The dialog mode follows the item's type; a meal also receives its current
            // multiplier.
            if (item instanceof Combo) dialog.editCombo(item, mealAdapter);
            else if (item instanceof Meal) dialog.editMeal(item, mealAdapter, selected.amount);
            else dialog.editMealContent(item, this, id);
            dialog.setListener(new AddComponentDialog.Listener() {
                @Override
                public void onSave(FoodSuggestion component) {
                    refreshMealView();
                }

                @Override
                public void onDelete(FoodSuggestion component) {
                    // The combo amount goes together with the selection, so neither outlives the
                    // item.
                    mealAdapter.comboAmounts.remove(id);
                    mealAdapter.deselect(id);
                }
            });
            AppUtils.showDialog(this, dialog);
            return;
        }

        FoodSuggestion ingredient = null;
        for (FoodSuggestion child : selected.ingredients) {
            // Takes the first ingredient whose id matches.
            if (child.getId() == id) {
                ingredient = child;
                break;
            }
        }
        if (ingredient == null) return;
        final FoodSuggestion child = ingredient;
        AddComponentDialog dialog = new AddComponentDialog();
        if (child instanceof ComboContent) dialog.editComboContent(child);
        else dialog.editMealContent(child, this, parentId);
        dialog.setListener(new AddComponentDialog.Listener() {
            @Override
            public void onSave(FoodSuggestion component) {
                refreshMealView();
            }

            @Override
            public void onDelete(FoodSuggestion component) {
                // Removing the last ingredient deselects the parent, so an empty meal or recipe
                // never stays chosen.
                selected.ingredients.remove(child);
                if (selected.ingredients.isEmpty()) {
                    mealAdapter.comboAmounts.remove(parentId);
                    mealAdapter.deselect(parentId);
                } else {
                    refreshMealView();
                }
            }
        });
        AppUtils.showDialog(this, dialog);
    }

    /**
     * Adds grams of a food found by the scanner or the branded search to the meal.
     */
    public void addScannedFood(int fid, int serving) {
        // Scanned foods are always logged in grams, with a creation time of 0.
        MealContent content = new MealContent(AppSettings.getUserId(), 0L, fid, (float) serving, Units.WEIGHT_GRAMS);
        Food food = new FoodSearchAdapter(false).getFoodById(fid);
        // Labels are copied only when the food is found in the local food table.
        if (food != null) {
            content.label = food.label;
            content.sub_label = food.sub_label;
        }
        MealLogFoodAdapter.SelectedItem current = mealAdapter.selectedItems.get(content.getId());
        // Adding the same food again increases its amount: 30 g and then 50 g give one item of 80
        // g.
        if (current != null && current.item instanceof MealContent) {
            ((MealContent) current.item).amount += serving;
        } else {
            mealAdapter.selectedItems.put(content.getId(), new MealLogFoodAdapter.SelectedItem(content, 1f,
                    new ArrayList<>(Collections.singletonList(content))));
        }
        // The selection, the list and the meal view are all updated, so the new item shows at
        // once.
        mealAdapter.updateSelection();
        mealAdapter.notifyDataSetChanged();
        refreshMealView();
        AnalyticsLogger.logEvent("added_scanned_food");
    }

    /**
     * Shows a scanner screen (the servings of a predicted food) over the meal log.
     */
    public void showFoodScannerResult(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        // A commit after the state is saved would throw, so the fragment is not shown in that
        // case.
        if (fm.isStateSaved()) return;
        fragmentFrame.setVisibility(View.VISIBLE);
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction()
                .replace(R.id.meal_log_fragment_frame, fragment, fragment instanceof BarcodeServingsFragment ? TAG_SCANNER_RESULT : tag);
        // Without the back stack, onBackPressed removes the fragment by hand.
        if (addToBackStack) ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * "Add an ingredient": a custom food named as the search text, stored right away so that it can
     * be found again.
     */
    public void openCustomFoodSearch() {
        hideKeyboard();
        AddComponentDialog dialog = new AddComponentDialog()
                .newCustom(searchText.getText().toString())
                .setListener(new AddComponentDialog.Listener() {
                    @Override
                    public void onSave(FoodSuggestion component) {
                        MealContent custom = (MealContent) component;
                        // The creation time links the stored custom food to the meal content that
                        // refers to it.
                        long createdOn = System.currentTimeMillis();
                        new FoodSearchAdapter(false).insertCustomFood(createdOn, custom.label, "",
                                custom.amount, custom.units_id);
                        custom.custom_food_created_on = createdOn;
                        custom.uid = AppSettings.getUserId();
                        // The custom food joins the meal as its own item, with multiplier 1.
                        mealAdapter.selectedItems.put(custom.getId(), new MealLogFoodAdapter.SelectedItem(custom, 1f,
                                new ArrayList<>(Collections.singletonList(custom))));
                        mealAdapter.updateSelection();
                        mealAdapter.notifyDataSetChanged();
                        refreshMealView();
                        AnalyticsLogger.logEvent("added_custom_food");
                    }

                    @Override
                    public void onDelete(FoodSuggestion component) { }
                });
        AppUtils.showDialog(this, dialog);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // Falls back to the search field when nothing has focus, because hiding the keyboard needs
        // a window token.
        if (focus == null) focus = searchText;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Does nothing if the input service is unavailable.
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // ---- photo ----

    private void onPhotoClicked() {
        // An existing photo opens in a viewer; with no photo, the tap starts choosing one.
        if (photo != null) {
            AppUtils.showDialog(this, MealImageDialog.newInstance(photo, false, true));
        } else {
            clearAndChoosePhoto();
        }
    }

    /**
     * Drops the current photo and asks for a new one, from the camera or the gallery.
     */
    public void clearAndChoosePhoto() {
        // The old photo is dropped before choosing, so cancelling the picker leaves the meal
        // without one.
        photo = null;
        showPhoto();
        DualSelectionDialog dialog = DualSelectionDialog.newInstance(getString(R.string.add_photo),
                getString(R.string.take_photo), getString(R.string.from_gallery),
                R.drawable.ic_photo_camera, R.drawable.ic_gallery_1);
        dialog.setListener(new DualSelectionDialog.DualSelectionListener() {
            @Override
            public void onLeftSelected() {
                dialog.dismiss();
                takePhoto(false);
            }

            @Override
            public void onRightSelected() {
                dialog.dismiss();
                pickFromGallery(false);
            }
        });
        AppUtils.showDialog(this, dialog);
    }

    /**
     * The meal goes without a photo.
     */
    public void resetPhotoPicker() {
        photo = null;
        showPhoto();
    }

    /**
     * forLoggedMeal: the photo belongs to the meal already saved (from the overview).
     */
    public void takePhoto(boolean forLoggedMeal) {
        // The flag is recorded before the launch, because copyPhoto reads it when the picture
        // arrives.
        photoForLoggedMeal = forLoggedMeal;
        cameraCapture = new CameraCapture(this);
        cameraCapture.setListener(result -> {
            // A cancelled capture, or one with no image URI, changes nothing.
            if (result.resultCode == RESULT_OK && cameraCapture.getImageUri() != null) {
                copyPhoto(cameraCapture.getImageUri());
            }
        });
        cameraCapture.launchCamera();
    }

    public void pickFromGallery(boolean forLoggedMeal) {
        photoForLoggedMeal = forLoggedMeal;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picked image returns through onActivityResult under REQUEST_GALLERY.
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Copies the picture into the app's files folder under a new name and makes it the meal's
     * photo.
     */
    private void copyPhoto(Uri source) {
        // The current time in the name keeps each copy distinct; only the name is stored as photo.
        String name = "meal_" + System.currentTimeMillis() + ".jpg";
        File target = new File(getFilesDir(), name);
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // With no stream to read, the method returns without touching photo.
            if (in == null) return;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } catch (IOException e) {
            Log.e("FM", "Could not copy the meal photo", e);
            Toast.makeText(this, R.string.toast_photo_failed, Toast.LENGTH_LONG).show();
            // A failed copy leaves the current photo as it was.
            return;
        }
        photo = name;
        showPhoto();
        // Only a picture meant for the saved meal updates its row and shows the overview again
        // with the new photo.
        if (photoForLoggedMeal && loggedMeal != null) {
            loggedMeal.setPhoto(name);
            savePhotoOfLoggedMeal(loggedMeal);
            showFoodScannerResult(MealOverviewFragment.Companion.create(loggedMeal), "MealOverviewFragment", false);
        }
    }

    private void savePhotoOfLoggedMeal(MealWrapper meal) {
        SQLiteDatabase db = AppSettings.getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("photo", meal.photo);
        values.put("uploaded", 0);
        // The saved row is matched by its log time and user. Setting uploaded to 0 queues it for
        // the upload started below.
        db.update("meal_logs", values, "m_logged_ms = ? AND uid = ?",
                new String[]{String.valueOf(meal.logged_on), String.valueOf(meal.uid)});
        db.close();
        new MealDao().uploadAllUnsyncedData();
    }

    private void showPhoto() {
        // A name whose file no longer exists shows the camera placeholder, as does no photo.
        if (photo != null && new File(getFilesDir(), photo).exists()) {
            photoView.setImageURI(Uri.fromFile(new File(getFilesDir(), photo)));
        } else {
            photoView.setImageResource(R.drawable.ic_photo_camera);
        }
    }

    // ---- time ----

    private void showMealTime() {
        mealTimeText.setText(AppUtils.formatDateTime(consumedOn));
    }

    private void pickTime() {
        Calendar c = Calendar.getInstance();
        // The picker opens at the current meal time.
        c.setTimeInMillis(consumedOn);
        new TimePickerDialog(this, (view, hour, minute) -> {
            Calendar picked = Calendar.getInstance();
            // Only the hour and minute change, and the date of consumedOn stays: picking 08:30 for
            // a meal on the 3rd keeps it on the 3rd.
            picked.setTimeInMillis(consumedOn);
            picked.set(Calendar.HOUR_OF_DAY, hour);
            picked.set(Calendar.MINUTE, minute);
            consumedOn = picked.getTimeInMillis();
            showMealTime();
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this)).show();
    }

    // ---- saving ----

    /**
     * Every chosen item as meal contents: meals and recipes are expanded into their foods.
     */
    private List<MealContent> collectContents() {
        FoodSearchAdapter repository = new FoodSearchAdapter(false);
        List<MealContent> contents = new ArrayList<>();
        for (MealLogFoodAdapter.SelectedItem selected : mealAdapter.selectedItems.values()) {
            // expandIngredients uses the repository to turn meals and recipes into their foods.
            for (MealContent content : selected.expandIngredients(repository)) {
                // A new MealContent is built from each content, so the saved meal does not hold
                // the selection's objects.
                contents.add(new MealContent(content));
            }
        }
        return contents;
    }

    private void logMeal() {
        // Nothing is saved without at least one chosen item.
        if (mealAdapter.selectedItems.isEmpty()) {
            Toast.makeText(this, R.string.toast_no_food_selected, Toast.LENGTH_LONG).show();
            return;
        }
        int uid = AppSettings.getUserId();
        // One timestamp is used as both the created and the logged time; savePhotoOfLoggedMeal
        // later finds the row by logged_on.
        long now = System.currentTimeMillis();

        List<String> labels = new ArrayList<>();
        for (MealLogFoodAdapter.SelectedItem selected : mealAdapter.selectedItems.values()) {
            // Labels follow the map's iteration order.
            labels.add(selected.item.getSuggestionLabel());
        }
        MealWrapper meal = new MealWrapper(uid, now);
        meal.setMealContents(collectContents());
        meal.setMealCreatedOn(now);
        meal.setUid(uid);
        // The label joins the chosen items' labels: Toast and Egg give "Toast, Egg".
        meal.setLabel(String.join(", ", labels));
        // A sub label is kept only for a single item, and a null one becomes an empty string.
        meal.setSubLabel(labels.size() == 1 ? mealAdapter.selectedItems.values().iterator().next().item.getSuggestionSubLabel() : "");
        if (meal.getSubLabel() == null) meal.setSubLabel("");
        meal.setMealConsumedOn(consumedOn);
        meal.setLoggedOn(now);
        meal.setPhoto(photo);

        MealDao mealDao = new MealDao();
        // If saving fails, the method stops here, so an edited meal's old log is kept.
        if (!mealDao.saveMealWrapper(meal, mealAdapter.comboAmounts)) {
            Toast.makeText(this, R.string.toast_meal_not_saved, Toast.LENGTH_LONG).show();
            return;
        }
        if (editedMeal != null) {
            MealLogRepository repository = new MealLogRepository();
            // The old log is deleted only after its replacement is saved.
            repository.deleteMealLog(uid, editedMeal.logged_on);
            repository.uploadDeletedMeals(0);
        }
        mealDao.uploadAllUnsyncedData();
        AnalyticsLogger.logEvent(editedMeal != null ? "edited_meal" : "logged_meal");

        // From here on, back navigation finishes with RESULT_OK.
        loggedMeal = meal;
        hideKeyboard();
        showFoodScannerResult(MealOverviewFragment.Companion.create(meal), "MealOverviewFragment", false);
    }

    /**
     * Done on the meal overview: back to the caller with the meal logged.
     */
    public void finishWithFoodLogged() {
        Intent data = new Intent();
        // The caller gets the meal time only when a meal was saved.
        if (loggedMeal != null) data.putExtra("consumed_on", loggedMeal.consumed_on);
        setResult(RESULT_OK, data);
        // super.finish goes straight to the platform, past this class's finish, which can divert
        // the call to a servings fragment.
        super.finish();
    }

    // ---- navigation and results ----

    private void openScanner() {
        hideKeyboard();
        startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), REQUEST_SCAN);
    }

    private void updateFragmentFrame() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.meal_log_fragment_frame);
        fragmentFrame.setVisibility(shown != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is posted on the EventBus before this screen handles it, whatever its
        // request code.
        EventBus.getInstance().post(new ActivityResult(resultCode, data, requestCode));
        if (requestCode == REQUEST_SCAN) {
            // A scan without food_id adds nothing; 100 g is used when no amount comes back.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("food_id")) {
                addScannedFood(data.getIntExtra("food_id", 0), data.getIntExtra("food_amount", 100));
            } else if (resultCode == RESULT_SCAN_INGREDIENTS) {
                // The scanner's ingredient option opens the ingredients scanner as a new screen.
                startActivity(new Intent(this, IngredientsScannerActivity.class));
            }
        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Only a successful pick that carries a Uri is copied.
            copyPhoto(data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are posted on the EventBus with no handling here.
        EventBus.getInstance().post(new IndexedTable(requestCode, permissions, grantResults));
    }

    /**
     * The servings screen of a scanned product ends by finishing its host with the chosen food; in
     * the meal log that food joins the meal instead.
     */
    @Override
    public void finish() {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(TAG_SCANNER_RESULT);
        // finish is diverted only while a visible servings fragment holds a prediction in
        // arg_barcode_field.
        if (shown != null && shown.isVisible() && shown.getArguments() != null
                && shown.getArguments().getParcelable("arg_barcode_field") != null) {
            Prediction prediction = shown.getArguments().getParcelable("arg_barcode_field");
            // The fragment is removed and its food added to the meal, and the activity stays open.
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
            fragmentFrame.setVisibility(View.GONE);
            // The amount added is the prediction's serving size, 100 when PredictionTask set it.
            addScannedFood(prediction.food_details.fid, prediction.getServingSize());
            return;
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Once a meal is saved, back always leaves with RESULT_OK, even while a fragment is
        // showing.
        if (loggedMeal != null) {
            finishWithFoodLogged();
            return;
        }
        // Fragments on the back stack are popped first.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        // A fragment added without the back stack is removed by hand, and the frame is hidden.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.meal_log_fragment_frame);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commit();
            fragmentFrame.setVisibility(View.GONE);
            return;
        }
        // Unsaved choices ask for confirmation before they are discarded.
        if (!mealAdapter.selectedItems.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.meal_log_discard_title)
                    .setMessage(R.string.meal_log_discard_message)
                    .setPositiveButton(R.string.meal_log_discard, new MealLogFinishListener(this))
                    .setNegativeButton(R.string.cancel, new MealLogDismissListener(this))
                    .show();
            return;
        }
        // Nothing chosen and nothing shown, so the screen closes straight away.
        super.onBackPressed();
    }
}
