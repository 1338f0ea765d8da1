/*
 * Turns the input fields of a loaded model into a map of prepared values for evaluation.
 * buildInputs takes each input field's name and maps it through parseFeature to a FeatureSpec. It
 * then asks the supplied FeatureScorer for a number, stores the prepared value, and fills the
 * shared values list with the uncalibrated features. updateTestValues must run after buildInputs,
 * since it stamps that same list with the test time and device ID and returns it.
 */
package app.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirovo.pressdemo.CustomApplication;
import com.prirovo.pressdemo.DataTypes.FeatureValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmg.pmml.FieldName;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;

import evaluation.BreathResult;

public class FeatureBuilder {
    private final BreathResult model;
    private final FeatureScorer scorer;
    /**
     * Cleared at the start of each buildInputs call and filled during it, so it only reflects the
     * latest build; updateTestValues mutates these same objects.
     */
    private final List<FeatureValue> values = new ArrayList<>();

    public FeatureBuilder(FeatureScorer scorer, BreathResult model) {
        this.scorer = scorer;
        this.model = model;
    }

    /**
     * Maps a model field name to a FeatureSpec in two steps: a suffix or special name picks the
     * stage code (stored in fp_id), then the remaining base name picks the slot, plus a
     * calibration code for calibration features. Returns null when either step fails. Example:
     * "roc_2_t" with isContaminated true ends in "_t", giving stage 7, and base "roc_2" gives slot
     * 3, so the result is (7, 3, null); uncontaminated it would be (2, 9, null).
     */
    public static FeatureSpec parseFeature(String name, boolean isContaminated) {
        Integer stage;
        Integer slot = null;
        String newName = name;
        String suffix3 = suffix(name, 3);
        // Three-character suffixes are tested before two-character ones; "_s2" and "_s3" lead to
        // the same stage.
        if(suffix3.equals("_s1")) {
            stage = 1;
            newName = name.replace("_s1", "");
        } else if(suffix3.equals("_s2")) {
            stage = isContaminated ? 11 : 4;
            newName = name.replace("_s2", "");
        } else if(suffix3.equals("_s3")) {
            stage = isContaminated ? 11 : 4;
            newName = name.replace("_s3", "");
        } else{
            String suffix2 = suffix(name, 2);
            if(suffix2.equals("_h")) {
                stage = isContaminated ? 8 : 3;
                newName = prefix(name, name.length() - 2);
            } else if(suffix2.equals("_t")) {
                stage = isContaminated ? 7 : 2;
                newName = prefix(name, name.length() - 2);
            } else if(suffix2.equals("_p")) {
                stage = 10;
                newName = prefix(name, name.length() - 2);
            } else if ((prefix(name, 4).equals("cal_") && (suffix2.equals("H2") || suffix3.equals("CH4")))) {
                stage = 1;
            } else if (name.equals("h2_prediction")) {
                return new FeatureSpec(null, 10, null);
            } else if (name.equals("test_counter")) {
                return new FeatureSpec(null, 8, null);
            } else if (prefix(name, 20).equals("test_counter_floored")) {
                // The number after the prefix becomes the threshold, e.g. "test_counter_floored_5"
                // gives (null, 22, null, 5); a non-integer tail makes parseInt throw
                // NumberFormatException out of this method.
                Integer lowerFloor = Integer.parseInt(name.replace("test_counter_floored_", ""));
                return new FeatureSpec(null, 22, null, lowerFloor);
            } else if (prefix(name, 20).equals("test_counter_rounded")) {
                Integer lowerFloor = Integer.parseInt(name.replace("test_counter_rounded_", ""));
                return new FeatureSpec(null, 16, null, lowerFloor);
            } else {
                // Any other name without a recognised suffix or special form cannot be parsed.
                return null;
            }
        }

        // Stays null for plain features. It is set to 1 for the average-base names and to 2 to 5
        // for ppm-tagged names, which makes hasCalibration true and keeps those features out of
        // the recorded values.
        Integer calibration = null;
        if(newName.equals("base")) {
            slot = 11;
        } else if(newName.equals("final")) {
            slot = 1;
        } else if(newName.equals("delta")) {
            slot = 2;
        } else if(newName.equals("saturation_time")) {
            slot = 7;
        } else if(newName.equals("rs_r0")) {
            slot = 5;
        } else if(newName.equals("rs_r0_rba")) {
            slot = 6;
        } else if(newName.equals("rba")) {
            slot = 13;
        } else if(newName.equals("avg_base_cal") || newName.equals("factory_avg_base")) {
            calibration = 1;
            slot = 12;
        } else if(newName.equals("delta_rba")) {
            slot = 14;
        } else if(newName.equals("final_norm_h2_cal_range")) {
            slot = 17;
        } else if(newName.equals("final_norm_ch4_cal_range")) {
            slot = 21;
        } else if(newName.equals("final/rba")) {
            slot = 18;
        } else if(newName.equals("final/cal_final_10ppmH2")) {
            slot = 19;
        } else if(newName.equals("final/cal_final_50ppmH2")) {
            slot = 20;
        } else if(newName.equals("final/cal_final_10ppmCH4")) {
            slot = 26;
        } else if(newName.equals("final/cal_final_50ppmCH4")) {
            slot = 27;
        } else if(newName.equals("rba/factory_avg_base")) {
            slot = 25;
        } else if(newName.equals("final/delta_rba")) {
            slot = 28;
        } else if(newName.equals("final/rs_r0_rba")) {
            slot = 29;
        } else if(newName.equals("delta_rba/rs_r0_rba")) {
            slot = 30;
        } else if(newName.equals("roc_1")) {
            slot = 9;
        } else if(newName.equals("roc_2")) {
            // roc_2 is the only base name whose slot depends on contamination: 3 when
            // contaminated, 9 otherwise.
            slot = isContaminated ? 3 : 9;
        } else if(newName.equals("roc_3")) {
            slot = 4;
        } else if(newName.equals("roc_4")) {
            slot = 3;
        } else if(newName.equals("roc_6")) {
            slot = 4;
        }
        else {
            // Base names missing from the table are accepted only when they start with "cal_" and
            // carry one of the four ppm tags.
            String prefix4 = prefix(newName, 4);
            if(prefix4.equals("cal_")) {
                calibration = null;
                String key = null;
                if(newName.contains("_10ppmH2")) {
                    calibration = 2;
                    // Removing the tag leaves the switch key, e.g. "cal_sattime_50ppmH2" gives
                    // calibration 3 and key "cal_sattime".
                    key = newName.replace("_10ppmH2", "");
                } else if(newName.contains("_50ppmH2")) {
                    calibration = 3;
                    key = newName.replace("_50ppmH2", "");
                } else if(newName.contains("_10ppmCH4")) {
                    calibration = 4;
                    key = newName.replace("_10ppmCH4", "");
                } else if(newName.contains("_50ppmCH4")) {
                    calibration = 5;
                    key = newName.replace("_50ppmCH4", "");
                }

                // key is set only when a tag matched, so the switch never receives null.
                if(calibration != null) {
                    switch (key) {
                        case "cal_rs_r0":
                            slot = 5;
                            break;
                        case "cal_base":
                            slot = 11;
                            break;
                        case "cal_final":
                            slot = 1;
                            break;
                        case "cal_delta":
                            slot = 2;
                            break;
                        case "cal_sattime":
                            slot = 7;
                            break;
                        case "cal_roc1":
                            slot = 9;
                            break;
                        case "cal_roc2":
                            slot = isContaminated ? 3 : 9;
                            break;
                        case "cal_roc3":
                            slot = 4;
                            break;
                        case "cal_roc4":
                            slot = 3;
                            break;
                        case "cal_roc6":
                            slot = 4;
                            break;
                        case "cal_delta_fab":
                            slot = 15;
                            break;
                        case "cal_final/factory_avg_base":
                            slot = 23;
                            break;
                        default:
                            // An unknown key clears calibration and leaves slot null, so the name
                            // is rejected below.
                            calibration = null;
                            break;
                    }
                }
                if(slot == null) {
                    Log.d("ModelInputs", "Unable to parse calibration feature name:" + name);
                }
            }
        }

        // Every path that reaches here has set stage, so only the slot decides success.
        if(slot != null) return new FeatureSpec(stage, slot, calibration);
        Log.d("ModelInputs", "Unable to parse feature name:" + name);
        return null;
    }

    /**
     * Returns the first offset characters, or the whole name when it is shorter, so short names
     * never throw.
     */
    private static String prefix(String name, int offset) {
        if(name.length() < offset) return name;
        return name.substring(0, offset);
    }

    /**
     * Returns the last offset characters, or the whole name when it is shorter.
     */
    private static String suffix(String name, int offset) {
        if(name.length() < offset) return name;
        return name.substring(name.length() - offset);
    }

    /**
     * Mutates and returns the list from the last buildInputs call; it is empty before any build.
     * Each entry gets the test time and the stored device ID (0 when none is saved). Entries with
     * fp_id 10 take the H2 reading clamped at zero, e.g. -0.4 becomes 0.
     */
    public List<FeatureValue> updateTestValues(float h2_ppm, long test_created_on) {
        Context context = CustomApplication.getAppContext();
        int deviceId = PreferenceManager.getDefaultSharedPreferences(context).getInt("BLE device ID", 0);
        for(FeatureValue fv : values) {
            fv.test_created_on = test_created_on;
            fv.did = deviceId;
            if(fv.fp_id == 10) {
                fv.val = Math.max(0, h2_ppm);
            }
        }
        return values;
    }

    public Map<FieldName, FieldValue> buildInputs(boolean isContaminated) {
        Map<FieldName, FieldValue> inputs = new HashMap<>();
        List<InputField> inputFields = model.getInputFields();
        // Cleared before the loop, so an early null return leaves only the entries recorded before
        // the failing field.
        values.clear();
        for(InputField inputField : inputFields){
            FeatureSpec spec = parseFeature(inputField.getName().getValue(), isContaminated);
            // One unparseable or unscored field makes the whole result null; callers never get a
            // partial map.
            if(spec == null) {
                return null;
            }

            Float value = scorer.score(spec);
            if(value == null) {
                return null;
            }
            Log.d("ModelInputs", inputField.getName().getValue() + " = " + value);

            // prepare converts the raw float into the value form the JPMML evaluator expects for
            // this field.
            inputs.put(inputField.getName(), inputField.prepare(value));

            // only features without a calibration ppm are recorded
            if(!spec.hasCalibration()){
                // Specs without a stage, such as the counter and prediction names, are stored with
                // -1 in that position.
                FeatureValue fv = new FeatureValue(-1, -1, spec.fp_id != null ? spec.fp_id : -1, spec.slot, value);
                // Duplicates are skipped according to FeatureValue's own equality.
                if (!values.contains(fv)) {
                    values.add(fv);
                }
            }
        }
        return inputs;
    }

    /**
     * Supplies the number for a parsed feature; returning null aborts buildInputs.
     */
    public interface FeatureScorer {
        Float score(FeatureSpec fs);
    }
}
