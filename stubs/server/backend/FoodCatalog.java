/*
 * STAND-IN data for the app's backend (test scope only): the foods the stand-in server holds, the
 * branded food search and EAN lookup answered from them, and the barcode-details / ingredient
 * scanner Prediction computed from them, and a few made-up recipes made of them (served with the foods).
 * FODMAP and nutrient values are grams (energy kcal) per 100 g.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FoodCatalog {
    /** Version of the built-in food list; get_foods answers 'K' to a client that has it. */
    static final int VERSION = 2;
    private static final String[] FODMAPS = {"fructose", "lactose", "sorbitol", "mannitol", "inulin", "fos", "gos"};

    record Food(int fid, int fgid, int display, String label, String subLabel, String synonym, String nuLabel,
                int serving, float servingSi, float servingNatural, float energy, float protein, float fat,
                float carbs, float[] fodmaps, String ean) {
    }

    private final List<Food> foods = new ArrayList<>();
    /** Products known only by their label: each barcode and name is given a food id of its own on its first prediction. */
    private final Map<String, Integer> scannedFids = new LinkedHashMap<>();

    FoodCatalog() {
        // fid, group, display, label, sub label, synonym, natural unit, serving g, natural unit g, units,
        // kcal, protein, fat, carbs, {excess fructose, lactose, sorbitol, mannitol, inulin, fos, gos}, EAN
        add(101, 6, 2, "Apple", "raw, with skin", null, "medium apple", 150, 182, 1, 52, 0.3f, 0.2f, 13.8f,
                new float[]{2.9f, 0, 0.55f, 0, 0, 0.02f, 0}, null);
        add(102, 6, 2, "Banana", "ripe", null, "medium banana", 100, 118, 1, 89, 1.1f, 0.3f, 22.8f,
                new float[]{0.1f, 0, 0, 0, 0.05f, 0.25f, 0}, null);
        add(103, 4, 2, "Onion", "brown, raw", null, "medium onion", 40, 110, 1, 40, 1.1f, 0.1f, 9.3f,
                new float[]{0, 0, 0, 0, 0.5f, 1.3f, 0}, null);
        add(104, 4, 1, "Garlic", "raw", null, "clove", 3, 3, 1, 149, 6.4f, 0.5f, 33f,
                new float[]{0, 0, 0, 0, 7f, 10f, 0}, null);
        add(105, 2, 2, "Milk", "cow's, full fat", null, "cup", 250, 244, 1, 61, 3.2f, 3.3f, 4.8f,
                new float[]{0, 4.8f, 0, 0, 0, 0, 0}, null);
        add(106, 1, 2, "Bread", "white wheat", null, "slice", 60, 30, 1, 265, 9f, 3.2f, 49f,
                new float[]{0.1f, 0, 0, 0, 0.3f, 0.7f, 0.1f}, null);
        add(107, 1, 2, "Rice", "white, boiled", null, "cup", 150, 158, 1, 130, 2.7f, 0.3f, 28.2f,
                new float[]{0, 0, 0, 0, 0, 0, 0}, null);
        add(108, 5, 1, "Chickpeas", "canned, drained", "garbanzo beans", null, 80, 0, 0, 139, 7.1f, 2.6f, 22.5f,
                new float[]{0, 0, 0, 0, 0.05f, 0.2f, 0.6f}, null);
        add(109, 4, 1, "Cauliflower", "raw", null, "floret", 75, 13, 1, 25, 1.9f, 0.3f, 5f,
                new float[]{0, 0, 0, 0.45f, 0, 0.05f, 0}, null);
        add(110, 4, 1, "Mushroom", "button, raw", "champignon", "medium mushroom", 75, 18, 1, 22, 3.1f, 0.3f, 3.3f,
                new float[]{0, 0, 0, 1.3f, 0, 0.05f, 0}, null);
        add(111, 7, 2, "Almonds", "raw", null, "almond", 20, 1.2f, 1, 579, 21f, 50f, 22f,
                new float[]{0, 0, 0, 0, 0.05f, 0.15f, 0.45f}, null);
        add(112, 4, 2, "Carrot", "raw", null, "medium carrot", 75, 61, 1, 41, 0.9f, 0.2f, 9.6f,
                new float[]{0, 0, 0, 0, 0, 0, 0}, null);
        // Branded products: served by the FM search and EAN lookup, not in the built-in list.
        add(9001, 1, 2, "Sourdough loaf", "Hearth Bakery, white spelt", null, null, 50, 0, 0, 250, 8.5f, 1.8f, 48f,
                new float[]{0, 0, 0, 0, 0.1f, 0.2f, 0}, ean13("200000000001"));
        add(9002, 2, 2, "Lactose free milk", "Green Meadow, semi-skimmed", null, null, 250, 0, 0, 47, 3.4f, 1.6f, 4.8f,
                new float[]{0, 0.1f, 0, 0, 0, 0, 0}, ean13("200000000002"));
        add(9003, 5, 2, "Hummus", "Deli Table, classic", null, null, 30, 0, 0, 300, 7.5f, 24f, 12f,
                new float[]{0, 0, 0, 0, 0.4f, 0.6f, 0.5f}, ean13("200000000003"));
        add(9004, 7, 2, "Peanut butter", "Nut House, smooth", null, null, 20, 0, 0, 600, 25f, 50f, 14f,
                new float[]{0, 0, 0, 0, 0, 0.05f, 0.1f}, ean13("200000000004"));
    }

    /** Recipe tags; a tag's rtid is its place here, from 1 (the ids the recipe filter's categories use). */
    private static final String[] TAGS = {"Dinner", "Lunch", "Breakfast", "Snacks", "Sides", "Dessert",
            "Quick and easy", "High fibre", "Vegan", "Vegetarian", "Low FODMAP", "Brunch"};
    /** Made-up recipes: title, subtitle, prep and cook minutes, servings, tip, {fid, grams for the whole recipe, ..}, steps, tags. */
    private static final Object[][] RECIPES = {
            {"Carrot and rice bowl", "A mild lunch from one pan", 10, 20, 2, "Rice and carrot hold next to no FODMAPs.",
                    new int[]{107, 300, 112, 150, 111, 20}, new String[]{"Boil the rice.",
                    "Stir the grated carrot through and top with the almonds."}, new int[]{2, 7, 9, 10}},
            {"Banana toast", "Warm and sweet", 5, 5, 1, null, new int[]{106, 60, 102, 100},
                    new String[]{"Toast the bread.", "Slice the banana over it."}, new int[]{3, 10}},
            {"Garlic mushroom soup", "Rich and savoury", 15, 30, 2, "Garlic and onion are high in fructans.",
                    new int[]{110, 200, 103, 100, 104, 6}, new String[]{"Fry the onion and garlic.",
                    "Add the mushrooms and water.", "Simmer and blend."}, new int[]{1, 10}},
            {"Apple and almond crunch", "A snack in minutes", 5, 0, 1, null, new int[]{101, 150, 111, 30},
                    new String[]{"Slice the apple.", "Scatter the almonds over it."}, new int[]{4, 7, 9, 10}},
    };

    private void add(int fid, int fgid, int display, String label, String subLabel, String synonym, String nuLabel,
                     int serving, float servingSi, float servingNatural, float energy, float protein, float fat,
                     float carbs, float[] fodmaps, String ean) {
        foods.add(new Food(fid, fgid, display, label, subLabel, synonym, nuLabel, serving, servingSi, servingNatural,
                energy, protein, fat, carbs, fodmaps, ean));
    }

    /** Appends the EAN-13 check digit to 12 digits. */
    static String ean13(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return twelve + (10 - sum % 10) % 10;
    }

    private static void addFodmaps(JsonObject o, float[] v) {
        o.addProperty("excess_fructose", v[0]);
        o.addProperty("lactose", v[1]);
        o.addProperty("sorbitol", v[2]);
        o.addProperty("mannitol", v[3]);
        o.addProperty("inulin", v[4]);
        o.addProperty("fos", v[5]);
        o.addProperty("gos", v[6]);
    }

    /** The generic foods, in the shape of DataTypes.Food. */
    JsonArray builtInFoods() {
        JsonArray a = new JsonArray();
        for (Food f : foods) {
            if (f.ean != null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("fid", f.fid);
            o.addProperty("created_on", 0L);
            o.addProperty("fgid", f.fgid);
            o.addProperty("display", f.display);
            o.addProperty("label", f.label);
            o.addProperty("sub_label", f.subLabel);
            o.addProperty("synonym", f.synonym);
            o.addProperty("nu_label", f.nuLabel);
            o.addProperty("serving", f.serving);
            o.addProperty("serving_si", f.servingSi);
            o.addProperty("serving_natural", f.servingNatural);
            o.addProperty("energy", f.energy);
            o.addProperty("protein", f.protein);
            o.addProperty("fat", f.fat);
            o.addProperty("carbs", f.carbs);
            addFodmaps(o, f.fodmaps);
            o.addProperty("number_of_logs", 0);
            a.add(o);
        }
        return a;
    }

    private static JsonObject row(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], BackendServer.GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    /** The recipes, each with the combo of foods it logs as, in the arrays of JsonResponses.FoodsJSON. */
    void addRecipes(JsonObject reply) {
        String[] names = {"recipes", "recipe_steps", "recipe_contents", "recipe_tags", "recipe_tag_map", "combos",
                "combo_contents"};
        JsonArray[] a = new JsonArray[names.length];
        for (int i = 0; i < names.length; i++) reply.add(names[i], a[i] = new JsonArray());
        for (int t = 0; t < TAGS.length; t++) a[3].add(row("rtid", t + 1, "tag_created_on", 0, "text", TAGS[t]));
        for (int r = 0; r < RECIPES.length; r++) {
            Object[] d = RECIPES[r];
            long created = 1_650_000_000_000L + r, combo = 1_640_000_000_000L + r;
            a[0].add(row("recipe_created_on", created, "title", d[0], "subtitle", d[1], "prep_time", d[2],
                    "cook_time", d[3], "fact_or_tip", d[5], "combo_created_on", combo, "image_url", null, "servings", d[4]));
            a[5].add(row("combo_created_on", combo, "label", d[0], "sub_label", d[1], "nu_label", "serving",
                    "serving_size_nu", 1, "recipe_servings_nu", d[4]));
            int[] parts = (int[]) d[6];
            for (int i = 0; i < parts.length; i += 2) {
                int fid = parts[i];
                Food f = foods.stream().filter(x -> x.fid == fid).findFirst().orElseThrow();
                a[2].add(row("recipe_created_on", created, "quantity", parts[i + 1], "units_id", 2,
                        "label", f.label + ", " + f.subLabel));
                a[6].add(row("combo_created_on", combo, "fid", fid, "ingredient_combo_id", 0,
                        "amount", parts[i + 1], "units_id", 2));
            }
            String[] steps = (String[]) d[7];
            for (int i = 0; i < steps.length; i++) {
                a[1].add(row("recipe_created_on", created, "step_number", i + 1, "step_text", steps[i]));
            }
            for (int tag : (int[]) d[8]) {
                a[4].add(row("rtmid", a[4].size() + 1, "created_on", 0, "rtid", tag, "recipe_created_on", created));
            }
        }
    }

    JsonArray synonyms(String locale) {
        JsonArray a = new JsonArray();
        if (!"en".equals(locale)) return a;
        for (Food f : foods) {
            if (f.synonym == null || f.ean != null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("fid", f.fid);
            o.addProperty("label", f.synonym);
            o.addProperty("locale", "en");
            a.add(o);
        }
        return a;
    }

    /** A branded food in the shape of FoodSearchAPI.SearchResult.FMFood (serving_si is a units id, 2 = g). */
    private static JsonObject fmFood(Food f) {
        JsonObject o = new JsonObject();
        o.addProperty("fid", f.fid);
        o.addProperty("fgid", f.fgid);
        o.addProperty("display", f.display);
        o.addProperty("label", f.label);
        o.addProperty("sub_label", f.subLabel);
        o.addProperty("serving", f.serving);
        o.addProperty("serving_si", 2);
        addFodmaps(o, f.fodmaps);
        return o;
    }

    /** Branded foods whose label or sub label has a word starting with each word of the query. */
    JsonArray search(String query, int limit, int page) {
        List<String> words = words(query, false);
        List<Food> hits = new ArrayList<>();
        for (Food f : foods) {
            if (f.ean == null || words.isEmpty()) continue;
            List<String> text = words(f.label + " " + f.subLabel, false);
            if (words.stream().allMatch(w -> text.stream().anyMatch(t -> t.startsWith(w)))) hits.add(f);
        }
        hits.sort(Comparator.comparing(Food::label));
        int from = limit > 0 ? Math.max(0, page - 1) * limit : 0;
        int to = limit > 0 ? Math.min(hits.size(), from + limit) : hits.size();
        JsonArray a = new JsonArray();
        for (int i = from; i < to; i++) a.add(fmFood(hits.get(i)));
        return a;
    }

    JsonArray byEan(String ean) {
        String code = ean.replace("'", "").replace("\"", "").trim();
        JsonArray a = new JsonArray();
        for (Food f : foods) if (code.equals(f.ean)) a.add(fmFood(f));
        return a;
    }

    private static List<String> words(String text, boolean stem) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) continue;
            out.add(stem && w.length() > 3 && w.endsWith("s") ? w.substring(0, w.length() - 1) : w);
        }
        return out;
    }

    private static JsonObject fodmapMap(float[] v, float factor) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < FODMAPS.length; i++) o.addProperty(FODMAPS[i], v[i] * factor);
        return o;
    }

    /**
     * Prediction for a scanned product: by EAN if a held food has it, else by the best food name
     * match, plus the FODMAP content estimated from the ingredients list.
     */
    synchronized JsonObject prediction(String upc, JsonObject query) {
        String name = BackendServer.str(query, "food_name").trim();
        String ingredients = BackendServer.str(query, "ingredients_list").trim();

        Food named = null;
        float confidence = 0;
        String source = null;
        for (Food f : foods) {
            if (!upc.isEmpty() && upc.equals(f.ean)) {
                named = f;
                confidence = 1;
                source = "ean";
            }
        }
        if (named == null && !name.isEmpty()) {
            Set<String> q = new HashSet<>(words(name, true));
            for (Food f : foods) {
                List<String> label = words(f.label, true);
                Set<String> all = new HashSet<>(words(f.label + " " + f.subLabel, true));
                all.retainAll(q);
                float score = all.size() / (float) Math.max(q.size(), label.size());
                if (score >= 0.5f && score > confidence) {
                    named = f;
                    confidence = score;
                    source = "name";
                }
            }
        }

        JsonObject similar = new JsonObject();
        JsonArray fid = new JsonArray();
        similar.addProperty("food_desc", named == null ? null : named.label + ", " + named.subLabel);
        if (named != null) fid.add(named.fid);
        similar.add("fid", fid);
        similar.addProperty("confidence", confidence);
        similar.addProperty("combo_created_on", 0);
        similar.add("fodmap_contents", named == null ? new JsonObject() : fodmapMap(named.fodmaps, 1));
        similar.addProperty("serving_size", 100);

        // Ingredients: listed percentages are used; the rest of 100 g is shared equally by the others.
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : ingredients.toCharArray()) {
            if (c == '(' || c == '[') depth++;
            if (c == ')' || c == ']') depth--;
            if ((c == ',' || c == ';') && depth <= 0) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        parts.removeIf(p -> p.trim().isEmpty());
        Pattern percent = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*%");
        Map<String, Float> quantities = new LinkedHashMap<>();
        float listed = 0;
        int unlisted = 0;
        for (String p : parts) {
            Matcher m = percent.matcher(p);
            Float q = m.find() ? Float.parseFloat(m.group(1)) : null;
            quantities.put(p.trim(), q);
            if (q != null) listed += q;
            else unlisted++;
        }
        float share = unlisted == 0 ? 0 : Math.max(0, 100 - listed) / unlisted;
        float[] total = new float[FODMAPS.length];
        float matchedQuantity = 0;
        JsonArray matched = new JsonArray();
        JsonArray unmatched = new JsonArray();
        for (Map.Entry<String, Float> e : quantities.entrySet()) {
            float qty = e.getValue() != null ? e.getValue() : share;
            List<String> ing = words(e.getKey().replaceAll("\\(.*?\\)|\\d+(\\.\\d+)?\\s*%", " "), true);
            Food hit = null;
            for (Food f : foods) {
                if (f.ean == null && ing.containsAll(words(f.label, true))) {
                    hit = f;
                    break;
                }
            }
            if (hit == null) {
                unmatched.add(e.getKey());
                continue;
            }
            for (int i = 0; i < total.length; i++) total[i] += hit.fodmaps[i] * qty / 100;
            matchedQuantity += qty;
            JsonObject d = new JsonObject();
            d.addProperty("matched_ingredient_name", hit.label);
            d.addProperty("matched_ingredient_identifier", hit.fid);
            d.addProperty("matched_ingredient_quantity", qty);
            d.addProperty("branded_food_ingredient", e.getKey());
            matched.add(d);
        }
        JsonObject ingredientDetails = new JsonObject();
        ingredientDetails.addProperty("total_matched_ingredients", matched.size());
        ingredientDetails.addProperty("total_ingredients", quantities.size());
        ingredientDetails.addProperty("weighted_confidence", Math.min(1f, matchedQuantity / 100));
        ingredientDetails.add("matched_ingredients_details", matched);
        ingredientDetails.add("unmatched_ingredients", unmatched);
        if (source == null && matched.size() > 0) source = "ingredients";

        JsonObject food = new JsonObject();
        food.addProperty("upc", upc);
        // A null food_name tells the app the product is unknown.
        food.addProperty("food_name", "ean".equals(source) ? named.label
                : !name.isEmpty() ? name : source != null ? "" : null);
        food.addProperty("fid", named != null ? named.fid : source == null ? 0
                : scannedFids.computeIfAbsent(upc + "|" + name, k -> 100000 + scannedFids.size()));
        food.addProperty("data_source", source);

        JsonObject p = new JsonObject();
        p.add("food_details", food);
        p.add("similar_food_by_name", similar);
        p.add("ingredients_details", ingredientDetails);
        p.add("fodmap_contents_by_name", named == null ? new JsonObject() : fodmapMap(named.fodmaps, 1));
        p.add("fodmap_contents_by_ingredients", matched.size() == 0 ? new JsonObject() : fodmapMap(total, 1));
        return p;
    }
}
