/*
 * Turns the model names stored in the default shared preferences into one loaded evaluation model.
 * loadEvaluation reads one or two preference keys, depending on AppSettings.isGen2. It keeps each
 * selected name only if a file with that exact name is in the app's files directory. It then
 * prefixes the directory path to each kept name and passes the list to EvaluatorFactory. Nothing
 * is kept between calls: each call re-reads the preferences and re-lists the directory.
 */
package com.prirovo.pressdemo.BreathTest;

import android.preference.PreferenceManager;

import com.prirovo.pressdemo.AppSettings;
import com.prirovo.pressdemo.CustomApplication;

import java.util.ArrayList;

import evaluation.BreathResult;
import evaluation.EvaluatorFactory;

/**
 * Utility for loading and initializing breath sensing models.
 * Handles extracting paths from SharedPreferences.
 */
public final class BreathModelLoader {

    /**
     * Loads the evaluation model selected in the preferences.
     * 
     * @return the loaded model, or null if no model file is found or loading fails
     */
    public BreathResult loadEvaluation() {
        // Holds bare file names that matched a file on disk; the directory path is added only
        // after every lookup has finished.
        var modelPaths = new ArrayList<String>();
        
        var preferences = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext());

        var isGen2 = AppSettings.isGen2();

        // Gen2 needs both an H2 and a CH4 key. If either key is unset, neither file is looked up,
        // the list stays empty and the method returns null.
        if (isGen2) {
            var h2SelectedModel = preferences.getString("h2_gas_sensing_selected_model_gen2", null);
            var ch4SelectedModel = preferences.getString("ch4_gas_sensing_selected_model_gen2", null);
            
            if (h2SelectedModel != null && ch4SelectedModel != null) {
                // Keeps only the text after the last "/", so ".../models/h2.bin" becomes "h2.bin"; a
                // value with no "/" is kept whole, because lastIndexOf returns -1.
                var h2Name = h2SelectedModel.substring(h2SelectedModel.lastIndexOf("/") + 1);
                // Only the name is compared. The first matching file adds the name once and stops
                // the loop, so a name is never added twice.
                for (var file : CustomApplication.getAppContext().getFilesDir().listFiles()) {
                    if (h2Name.equals(file.getName())) {
                        modelPaths.add(h2Name);
                        break;
                    }
                }
                
                // The CH4 name is looked up on its own, so if only the H2 file exists the list
                // holds just that one name.
                var ch4Name = ch4SelectedModel.substring(ch4SelectedModel.lastIndexOf("/") + 1);
                for (var file : CustomApplication.getAppContext().getFilesDir().listFiles()) {
                    if (ch4Name.equals(file.getName())) {
                        modelPaths.add(ch4Name);
                        break;
                    }
                }
            }
        } else {
            // Without gen2, a single H2 key without the gen2 suffix is used.
            var selectedModel = preferences.getString("h2_gas_sensing_selected_model", null);
            if (selectedModel != null) {
                var modelName = selectedModel.substring(selectedModel.lastIndexOf("/") + 1);
                for (var file : CustomApplication.getAppContext().getFilesDir().listFiles()) {
                    if (modelName.equals(file.getName())) {
                        modelPaths.add(modelName);
                        break;
                    }
                }
            }
        }
        
        // Null is returned both when a key is unset and when its file is absent, so callers cannot
        // tell these cases apart.
        if (modelPaths.isEmpty()) {
            return null;
        }
        
        try {
            var filenames = new ArrayList<String>();
            // A kept name such as "h2.bin" becomes the absolute files-directory path followed by
            // "/h2.bin".
            var prefix = CustomApplication.getAppContext().getFilesDir().getAbsolutePath() + "/";
            for (var name : modelPaths) {
                filenames.add(prefix + name);
            }
            // The list order is H2 then CH4, the order in which the names were added.
            var evaluatorAndModel = EvaluatorFactory.createEvaluator(filenames);
            var results = evaluatorAndModel.results;
            // This write goes to the factory's results map; the caller receives only the model.
            results.put("was_download", 0);
            return evaluatorAndModel.model;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
