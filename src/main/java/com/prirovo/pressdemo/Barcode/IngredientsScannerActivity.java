package com.prirovo.pressdemo.Barcode;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.prirovo.pressdemo.R;

import collections.CollectionUtils;
import cropper.CropImageContract;
import cropper.CropImageContractOptions;
import cropper.CropImageContractOptionsKt;
import jvminternal.Intrinsics;
import recognizeroptions.TextRecognizerOptions;
import app.servings.IngredientCheckFragment;
import tasks.Task;
import text.StringsKt;
import textrecognition.Text;
import textrecognition.TextRecognition;
import textrecognition.TextRecognizer;
import vision.InputImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IngredientsScannerActivity extends AppCompatActivity {

    private final String logTag = "IngredientsScanActivity";
    private int servingAmount = 100;
    private String foodName = "Custom Food";
    private String servingUnit = "Grams (g)";
    private String barcode = "";

    private final ActivityResultLauncher<CropImageContractOptions> cropLauncher;

    public IngredientsScannerActivity() {
        super();

        ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(), (result) -> {
            if (result.i()) {
                // use the returned uri
                Uri uriContent = result.g();
                if (uriContent != null) {
                    startTextRecognition(uriContent);
                }
            } else {
                // an error occurred
                Exception exception = result.c();
                Log.w(logTag, "Image Cropping Failed", exception);
                IngredientsScannerActivity.this.finish();
            }
        });
        Intrinsics.g(cropLauncher, "registerForActivityResul\u2026 finish()\n        }\n    }");
        this.cropLauncher = cropLauncher;
    }

    private final String removeDelimitedSections(String str, char open, char close) {
        String result = str;
        Collection ranges = new ArrayList();
        int i = 0;
        int openIndex = -1;
        int balance = 0;

        String source = result;
        for (int length = str.length(); i < length; ++i) {
            char c = source.charAt(i);
            if (c == open) {
                balance++;
                if (balance == 1) {
                    openIndex = i;
                }
            } else if (c == close && balance > 0) {
                balance--;
                if (balance == 0) {
                    ranges.add(CollectionUtils.i(new Integer[]{openIndex, i}));
                }
            }
        }

        // cut from the last section backwards so earlier indices stay valid
        for (List cut : (List<List>) CollectionUtils.X(ranges)) {
            result = StringsKt.l0(result, ((Number) cut.get(0)).intValue(), ((Number) cut.get(1)).intValue() + 1).toString();
        }

        return result;
    }

    private final void startTextRecognition(Uri img) {
        Task<Text> task = recognizeTextFrom(img);
        if (task != null) {
            task.addOnSuccessListener((res) -> {
                Log.v(logTag, res.getText());

                String str1 = res.getText();
                Intrinsics.g(str1, "recognizedText.text");
                List<String> ingredients = parseIngredients(str1);

                Log.v(logTag, ingredients.toString());

                this.getSupportFragmentManager().m()
                        .b(R.id.fragment_container_view, IngredientCheckFragment.FACTORY.newInstance(this.foodName, this.servingAmount, this.servingUnit, CollectionUtils.P(ingredients, "\n", null, null, 0, null, null, 62, null), this.barcode))
                        .i();
            });
        }
    }

    private final List<String> parseIngredients(String recognizedText) {
        // remove ignored content
        String str2 = StringsKt.A(StringsKt.L0(StringsKt.C0(StringsKt.y(recognizedText, "Ingredients", "", true), ':', null, 2, null), '.', null, 2, null), "\n", " ", false, 4, null);

        str2 = removeDelimitedSections(str2, '(', ')');

        str2 = removeDelimitedSections(str2, '[', ']');

        str2 = removeDelimitedSections(str2, '{', '}');

        Iterable parts = StringsKt.u0(str2, new String[]{","}, false, 0, 6, null);

        Collection items = new ArrayList(CollectionUtils.p(parts, 10));
        for (Object part : parts) {
            CharSequence item = (String) part;

            // trim spaces, brackets, commas and dots from both ends
            int startIndex = 0;
            int endIndex = item.length() - 1;
            boolean startFound = false;

            while (startIndex <= endIndex) {
                boolean isTrimmed = StringsKt.I(" (),.", item.charAt(!startFound ? startIndex : endIndex), false, 2, null);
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

        List<String> ingredients = CollectionUtils.l0((Collection<String>) items);

        ingredients.removeIf(IngredientsScannerActivity::isNoiseLine);

        return ingredients;
    }

    private final Task<Text> recognizeTextFrom(Uri uri) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Intrinsics.g(recognizer, "getClient(TextRecognizerOptions.DEFAULT_OPTIONS)");
        Task<Text> task;
        InputImage image;
        try {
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
        CropImageContractOptions cropOptions = CropImageContractOptionsKt.b(null, CropOptions.INSTANCE, 1, null);
        cropLauncher.launch(cropOptions);
    }

    private static final boolean isNoiseLine(String it) {
        Intrinsics.h(it, "it");
        return (StringsKt.E(it, "(", false, 2, null) || StringsKt.p(it, ")", false, 2, null));
    }
}
