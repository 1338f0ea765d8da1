package evaluation;

import org.dmg.pmml.FieldName;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.EvaluatorUtil;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.TargetField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The breath gas models, evaluated by JPMML: the H2 model, and for second-generation devices the
 * CH4 model, which takes the H2 estimate as its "h2_prediction" input.
 */
public class BreathResult {
    static final String H2_PREDICTION = "h2_prediction";

    private final Evaluator h2Model;
    private final Evaluator ch4Model;

    /** The first evaluator is the H2 model, the optional second the CH4 model. */
    public BreathResult(List<Evaluator> models) {
        // With one model only "h2_ppm" is produced; an empty list is refused.
        if (models.isEmpty()) {
            throw new IllegalArgumentException("No model");
        }
        this.h2Model = models.get(0);
        this.ch4Model = models.size() > 1 ? models.get(1) : null;
    }

    /** The inputs of both models, each name once, H2 model first. */
    public List<InputField> getInputFields() {
        List<InputField> fields = new ArrayList<>();
        Set<FieldName> names = new HashSet<>();
        for (Evaluator model : models()) {
            for (InputField field : model.getInputFields()) {
                // add() is false for a name already seen, so for a shared input the H2 model's
                // field is the one kept.
                if (names.add(field.getName())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Runs the H2 model, then the CH4 model on the same inputs with "h2_prediction" set to the H2
     * estimate; a ratio above 0 blends the spline estimate into that value in that share. Returns
     * "h2_ppm" and, with a CH4 model, "ch4_ppm".
     */
    public Map<String, Double> evaluate(Map<FieldName, FieldValue> inputs, double h2Spline, float ratio) {
        Map<String, Double> outputs = new HashMap<>();
        double h2 = target(h2Model, inputs);
        outputs.put("h2_ppm", h2);

        if (ch4Model != null) {
            // With ratio 0.25, spline 20 and model estimate 12 the input is 20 * 0.25 + 12 * 0.75
            // = 14. A ratio of 0 or below uses the model estimate alone, and the ratio is not
            // clamped to 1.
            double h2Input = ratio > 0 ? h2Spline * ratio + h2 * (1 - ratio) : h2;
            // A copy, so the caller's map does not gain the h2_prediction value.
            Map<FieldName, FieldValue> ch4Inputs = new HashMap<>(inputs);
            for (InputField field : ch4Model.getInputFields()) {
                // A CH4 model without an "h2_prediction" input runs on the caller's inputs
                // unchanged; prepare converts the value to the field's type.
                if (H2_PREDICTION.equals(field.getName().getValue())) {
                    ch4Inputs.put(field.getName(), field.prepare(h2Input));
                }
            }
            outputs.put("ch4_ppm", target(ch4Model, ch4Inputs));
        }
        return outputs;
    }

    private List<Evaluator> models() {
        List<Evaluator> models = new ArrayList<>();
        models.add(h2Model);
        if (ch4Model != null) {
            models.add(ch4Model);
        }
        return models;
    }

    private static double target(Evaluator model, Map<FieldName, FieldValue> inputs) {
        Map<FieldName, ?> results = model.evaluate(inputs);
        List<TargetField> targets = model.getTargetFields();
        // Only the first target counts; a value that does not decode to a Number throws
        // ClassCastException.
        Object value = EvaluatorUtil.decode(results.get(targets.get(0).getName()));
        return ((Number) value).doubleValue();
    }
}
