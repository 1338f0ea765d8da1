/*
 * Captures a photo of an ingredients label, crops it, reads the text on the device and opens a
 * fragment for checking the extracted ingredient list. onCreate reads optional food details from
 * the intent and launches the cropper at once. The crop result leads to text recognition, whose
 * text is cut to the part after the first colon and before the first period, stripped of bracketed
 * sections and split on commas. The list is joined with newlines and handed to the check fragment
 * with the food details; a failed crop closes the activity.
 */
package com.prirovo.pressdemo.Barcode;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.prirovo.pressdemo.R;

import kotlin.collections.CollectionsKt;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import kotlin.jvm.internal.Intrinsics;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import app.servings.IngredientCheckFragment;
import com.google.android.gms.tasks.Task;
import kotlin.text.StringsKt;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IngredientsScannerActivity extends AppCompatActivity {

    private final String logTag = "IngredientsScanActivity";
    /**
     * Defaults used when the launching intent lacks any of the four food extras.
     */
    private int servingAmount = 100;
    private String foodName = "Custom Food";
    private String servingUnit = "Grams (g)";
    private String barcode = "";

    private final ActivityResultLauncher<CropImageContractOptions> cropLauncher;

    /**
     * The launcher is registered in the constructor because registerForActivityResult must be
     * called before the activity is started.
     */
    public IngredientsScannerActivity() {
        super();

        ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(), (result) -> {
            if (result.isSuccessful()) {
                // use the returned uri
                Uri uriContent = result.getUriContent();
                // A successful crop without a URI does nothing further and leaves the activity
                // open.
                if (uriContent != null) {
                    startTextRecognition(uriContent);
                }
            } else {
                // an error occurred
                Exception exception = result.getError();
                Log.w(logTag, "Image Cropping Failed", exception);
                IngredientsScannerActivity.this.finish();
            }
        });
        Intrinsics.checkNotNullExpressionValue(cropLauncher, "registerForActivityResul\u2026 finish()\n        }\n    }");
        this.cropLauncher = cropLauncher;
    }

    /**
     * Removes each outermost open–close section with its delimiters. "Sugar (cane), Salt" records
     * range [6, 11] and gives "Sugar , Salt"; in "a(b(c)d)e" only the outer pair counts, giving
     * "ae". A close with no open before it is ignored, and an open that is never closed stays in
     * the text.
     */
    private final String removeDelimitedSections(String str, char open, char close) {
        String result = str;
        Collection ranges = new ArrayList();
        int i = 0;
        int openIndex = -1;
        int balance = 0;

        for (int length = str.length(); i < length; ++i) {
            char c = str.charAt(i);
            if (c == open) {
                balance++;
                if (balance == 1) {
                    openIndex = i;
                }
            } else if (c == close && balance > 0) {
                balance--;
                if (balance == 0) {
                    // Stored as a two-element list of the start and the inclusive end.
                    ranges.add(CollectionsKt.listOf(new Integer[]{openIndex, i}));
                }
            }
        }

        // cut from the last section backwards so earlier indices stay valid
        for (List cut : (List<List>) CollectionsKt.reversed(ranges)) {
            // removeRange takes an exclusive end, hence the +1.
            result = StringsKt.removeRange(result, ((Number) cut.get(0)).intValue(), ((Number) cut.get(1)).intValue() + 1).toString();
        }

        return result;
    }

    private final void startTextRecognition(Uri img) {
        Task<Text> task = recognizeTextFrom(img);
        // A null task means the image could not be loaded, and then no fragment is shown.
        if (task != null) {
            task.addOnSuccessListener((recognizedText) -> {
                Log.v(logTag, recognizedText.getText());

                String text = recognizedText.getText();
                Intrinsics.checkNotNullExpressionValue(text, "recognizedText.text");
                List<String> ingredients = parseIngredients(text);

                Log.v(logTag, ingredients.toString());

                // The fragment goes into the container in this activity's layout; joinToString
                // with limit -1 puts no cap on the count of items.
                this.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container_view, IngredientCheckFragment.FACTORY.newInstance(this.foodName, this.servingAmount, this.servingUnit, CollectionsKt.joinToString(ingredients, "\n", "", "", -1, "...", null), this.barcode))
                        .commit();
            });
        }
    }

    private final List<String> parseIngredients(String recognizedText) {
        // remove ignored content
        String withoutLabel = StringsKt.replace(recognizedText, "Ingredients", "", true);
        // The label word "Ingredients" is removed first, ignoring case, and then everything up to
        // the first colon is dropped; with no colon the whole text is kept.
        String afterColon = StringsKt.substringAfter(withoutLabel, ':', withoutLabel);
        // Text from the first period on is dropped; with no period all of it is kept.
        String beforeDot = StringsKt.substringBefore(afterColon, '.', afterColon);
        // Line breaks from the recognizer become spaces, so an ingredient broken across lines
        // rejoins before splitting.
        String ingredientText = StringsKt.replace(beforeDot, "\n", " ", false);

        // Round, square and then curly sections are removed in turn.
        ingredientText = removeDelimitedSections(ingredientText, '(', ')');

        ingredientText = removeDelimitedSections(ingredientText, '[', ']');

        ingredientText = removeDelimitedSections(ingredientText, '{', '}');

        Iterable parts = StringsKt.split(ingredientText, new String[]{","}, false, 0);

        Collection items = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (Object part : parts) {
            CharSequence item = (String) part;

            // trim spaces, brackets, commas and dots from both ends
            int startIndex = 0;
            // Trims the characters " (),." from both ends: the start moves forward until a kept
            // character is found, then the end moves back. " Salt." gives "Salt"; a part made only
            // of these characters comes out empty, since the start passes the end.
            int endIndex = item.length() - 1;
            boolean startFound = false;

            while (startIndex <= endIndex) {
                boolean isTrimmed = StringsKt.contains(" (),.", item.charAt(!startFound ? startIndex : endIndex), false);
                if (!startFound) {
                    if (!isTrimmed) {
                        startFound = true;
                    } else {
                        ++startIndex;
                    }
                } else {
                    if (!isTrimmed) {
                        break;
                    }

                    --endIndex;
                }
            }

            items.add(item.subSequence(startIndex, endIndex + 1).toString());
        }

        List<String> ingredients = CollectionsKt.toMutableList((Collection<String>) items);

        // Drops items that still begin with "(" or end with ")".
        ingredients.removeIf(IngredientsScannerActivity::isNoiseLine);

        return ingredients;
    }

    private final Task<Text> recognizeTextFrom(Uri uri) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Intrinsics.checkNotNullExpressionValue(recognizer, "getClient(TextRecognizerOptions.DEFAULT_OPTIONS)");
        Task<Text> task;
        InputImage image;
        try {
            // A file that cannot be read is logged and yields a null task rather than an
            // exception.
            image = InputImage.fromFilePath(this, uri);
        } catch (IOException e) {
            e.printStackTrace();
            image = null;
        }

        if (image != null) {
            task = recognizer.process(image);
        } else {
            task = null;
        }

        return task;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get passed extras
        if (getIntent().hasExtra("foodName") && getIntent().hasExtra("servingAmount") && getIntent().hasExtra("servingUnit") && getIntent().hasExtra("barcode")) {
            // Extras are applied only when all four are present, and null strings keep the
            // defaults.
            String foodName = getIntent().getStringExtra("foodName");
            if (foodName != null)
                this.foodName = foodName;
            this.servingAmount = getIntent().getIntExtra("servingAmount", 100);
            String servingUnit = getIntent().getStringExtra("servingUnit");
            if (servingUnit != null)
                this.servingUnit = servingUnit;
            String barcode = getIntent().getStringExtra("barcode");
            if (barcode != null)
                this.barcode = barcode;

            Log.v(logTag, this.servingAmount + " " + this.servingUnit + " of " + this.foodName + " (" + this.barcode + ")");
        }

        this.setContentView(R.layout.activity_ingredients_scanner);

        // USING ANDROID IMAGE CROPPER
        Toast.makeText(this, "Take a picture and crop to show only the ingredients list.", Toast.LENGTH_LONG).show();
        CropImageContractOptions cropOptions = new CropImageContractOptions(null, new CropImageOptions());
        // The shared CropOptions instance turns on guidelines and restricts the source to the
        // camera before launch.
        CropOptions.INSTANCE.invoke(cropOptions);
        // The cropper opens immediately, and its result comes back through the callback registered
        // in the constructor.
        cropLauncher.launch(cropOptions);
    }

    private static final boolean isNoiseLine(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return (StringsKt.startsWith(it, "(", false) || StringsKt.endsWith(it, ")", false));
    }
}
