package evaluation;

import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.LoadingModelEvaluatorBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.ModelResult;

/**
 * Builds the breath gas models from PMML files, in the order given (H2 first, then CH4).
 */
public final class EvaluatorFactory {

    private EvaluatorFactory() {
    }

    /** Stores each downloaded file, then loads all of them. */
    public static ModelResult create(List<ModelFile> files) throws Exception {
        List<File> stored = new ArrayList<>();
        for (ModelFile file : files) {
            stored.add(file.save());
        }
        return load(stored);
    }

    /** Loads the model files already stored at these paths. */
    public static ModelResult createEvaluator(List<String> paths) throws Exception {
        List<File> stored = new ArrayList<>();
        for (String path : paths) {
            stored.add(new File(path));
        }
        return load(stored);
    }

    private static ModelResult load(List<File> files) throws Exception {
        List<Evaluator> evaluators = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        for (File file : files) {
            // verify() throws for a model that does not pass, so one bad file fails the whole
            // load.
            Evaluator evaluator = new LoadingModelEvaluatorBuilder().load(file).build();
            evaluator.verify();
            evaluators.add(evaluator);
            // The name joins the file names with commas, such as "h2.pmml,ch4.pmml".
            if (name.length() > 0) {
                name.append(',');
            }
            name.append(file.getName());
        }
        HashMap<String, Number> results = new HashMap<>();
        results.put("model_count", evaluators.size());
        return new ModelResult(name.toString(), new BreathResult(evaluators), results);
    }
}
