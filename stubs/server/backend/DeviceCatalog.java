/*
 * STAND-IN data for the app's backend (test scope only): the breath devices the stand-in server
 * knows (with factory calibration), the calibration/multispline and baseline-correction replies
 * computed from them, the gas model files (gzip of small PMML regression models) and the firmware
 * files (Intel HEX) it serves.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class DeviceCatalog {
    /** When the served gas models were added; the app re-downloads a model when this grows. */
    static final long MODEL_ADDED_ON = 1_700_000_000_000L;
    private static final float MAX_ADC = 1023f;

    private final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> models = new LinkedHashMap<>();
    private final Map<String, byte[]> firmwareFiles = new LinkedHashMap<>();
    /** Latest firmware per device family (false = first generation, true = second), what device.BreathDevice reports. */
    private final Map<Boolean, Double> firmwareVersions = Map.of(false, 14.0, true, 4.0);

    DeviceCatalog() {
        add("02:00:00:00:00:01", 1);
        add("02:00:00:00:00:02", 2);
        models.put("h2_gen1.pmml.gz", gzip(pmml("h2_ppm", 0.5, new String[]{"delta_s1", "base_s1"}, new double[]{0.12, -0.01})));
        models.put("h2_gen2.pmml.gz", gzip(pmml("h2_ppm", 0.3, new String[]{"delta_s1", "base_s1"}, new double[]{0.1, -0.008})));
        models.put("ch4_gen2.pmml.gz", gzip(pmml("ch4_ppm", 0.2, new String[]{"delta_s2"}, new double[]{0.15})));
        for (Map.Entry<Boolean, Double> e : firmwareVersions.entrySet()) {
            firmwareFiles.put(firmwareName(e.getKey(), e.getValue()), intelHex(e.getValue()));
        }
    }

    private static boolean isGen2(int genId) {
        return genId == 2 || genId == 4 || genId == 5 || genId == 6 || genId == 7 || genId == 8;
    }

    private static boolean isEns(int genId) {
        return genId >= 5 && genId <= 8;
    }

    /** Adds a device with a factory calibration derived from its id; returns the device_id. */
    synchronized int add(String uuid, int genId) {
        JsonObject existing = byUuid(uuid);
        if (existing != null) return existing.get("device_id").getAsInt();
        int id = 1000 + devices.size() + 1;
        float spread = (id % 7) * 3f;
        JsonObject d = new JsonObject();
        d.addProperty("device_id", id);
        d.addProperty("created_on", 1_690_000_000_000L + (id - 1000) * 86_400_000L);
        d.addProperty("customer_id", 0);
        d.addProperty("color_id", 1);
        d.addProperty("name", "Breath tester " + id);
        d.addProperty("uuid", uuid.toUpperCase());
        d.addProperty("batch", 1);
        d.addProperty("version", genId);
        // ADC readings (0..1023) at zero gas and at the calibration gases. Sensor 1 rises with H2;
        // on ENS devices it falls instead. Sensor 2 rises with CH4.
        float s1Zero = isEns(genId) ? 620 + spread : 180 + spread;
        float s1Step = isEns(genId) ? -1 : 1;
        d.addProperty("s1_zero_gas", s1Zero);
        d.addProperty("s2_zero_gas", 200 + spread);
        d.addProperty("s1_h2_10", s1Zero + s1Step * 80);
        d.addProperty("s1_h2_20", s1Zero + s1Step * 140);
        d.addProperty("s2_h2_10", 230 + spread);
        d.addProperty("s1_h2_50", s1Zero + s1Step * 270);
        d.addProperty("s2_h2_50", 300 + spread);
        d.addProperty("s1_ch4_10", s1Zero + s1Step * 10);
        d.addProperty("s2_ch4_10", 260 + spread);
        d.addProperty("s1_ch4_50", s1Zero + s1Step * 25);
        d.addProperty("s2_ch4_50", 380 + spread);
        d.addProperty("s1_h2_100", s1Zero + s1Step * 380);
        d.addProperty("led_id", 1);
        d.addProperty("device_gen_id", genId);
        d.addProperty("is_activated", "t");
        devices.put(id, d);
        return id;
    }

    synchronized JsonObject byUuid(String uuid) {
        for (JsonObject d : devices.values()) {
            if (d.get("uuid").getAsString().equalsIgnoreCase(uuid.trim())) return d.deepCopy();
        }
        return null;
    }

    synchronized JsonObject byId(int id) {
        JsonObject d = devices.get(id);
        return d == null ? null : d.deepCopy();
    }

    private static float f(JsonObject d, String field) {
        return d.get(field).getAsFloat();
    }

    private static JsonObject feature(JsonObject d, int sid, int sensorId, float val) {
        JsonObject o = new JsonObject();
        o.addProperty("test_created_on", 0L);
        o.addProperty("sid", sid);
        o.addProperty("did", d.get("device_id").getAsInt());
        o.addProperty("sensor_id", sensorId);
        o.addProperty("fp_id", 1);
        o.addProperty("val", val);
        return o;
    }

    private static JsonObject model(String base, String file, JsonArray features) {
        JsonObject o = new JsonObject();
        o.addProperty("url", base + "models/" + file);
        o.addProperty("added_on", MODEL_ADDED_ON);
        o.add("features", features);
        return o;
    }

    /** ModelFeatureJSON: the models for the device's family, with its calibration and stored feature values. */
    JsonObject modelFeatures(JsonObject d, List<JsonObject> uploaded, String base) {
        int gen = d.get("device_gen_id").getAsInt();
        int s1 = isEns(gen) ? 24 : 1;
        int s2 = isGen2(gen) ? 11 : 4;
        JsonArray h2 = new JsonArray();
        h2.add(feature(d, 2, s1, f(d, "s1_h2_10")));
        h2.add(feature(d, 3, s1, f(d, "s1_h2_50")));
        h2.add(feature(d, 2, s2, f(d, "s2_h2_10")));
        h2.add(feature(d, 3, s2, f(d, "s2_h2_50")));
        uploaded.forEach(row -> h2.add(row.deepCopy()));
        JsonArray ch4 = new JsonArray();
        ch4.add(feature(d, 4, s1, f(d, "s1_ch4_10")));
        ch4.add(feature(d, 5, s1, f(d, "s1_ch4_50")));
        ch4.add(feature(d, 4, s2, f(d, "s2_ch4_10")));
        ch4.add(feature(d, 5, s2, f(d, "s2_ch4_50")));
        JsonObject o = new JsonObject();
        if (isGen2(gen)) {
            o.add("H2", model(base, "h2_gen2.pmml.gz", h2));
            o.add("CH4", model(base, "ch4_gen2.pmml.gz", ch4));
        } else {
            h2.addAll(ch4);
            o.add("H2", model(base, "h2_gen1.pmml.gz", h2));
            o.add("CH4", JsonNull.INSTANCE);
        }
        return o;
    }

    private static JsonObject line(int ppm, float slope) {
        JsonObject o = new JsonObject();
        o.addProperty("h2_ppm", ppm);
        o.addProperty("intrcpt", 1 - slope);
        o.addProperty("slope", slope);
        return o;
    }

    /**
     * MultisplineJSON: the baseline (lfab) of each sensor is its zero-gas reading, and each line's
     * slope is the zero-gas reading over the reading at that ppm (intercept = 1 - slope, so the
     * adjustment factor is 1 when the test baseline equals the factory one).
     */
    JsonObject multispline(JsonObject d, boolean withCalibration) {
        float s1Zero = f(d, "s1_zero_gas");
        float s2Zero = f(d, "s2_zero_gas");
        long addedOn = d.get("created_on").getAsLong();
        JsonObject h2 = new JsonObject();
        h2.addProperty("lfab_s1", s1Zero);
        h2.addProperty("added_on", addedOn);
        JsonArray h2Lines = new JsonArray();
        h2Lines.add(line(10, s1Zero / f(d, "s1_h2_10")));
        h2Lines.add(line(50, s1Zero / f(d, "s1_h2_50")));
        h2.add("lines", h2Lines);
        JsonObject ch4 = new JsonObject();
        ch4.addProperty("added_on", addedOn);
        ch4.addProperty("drift_slope", (f(d, "s2_h2_50") - f(d, "s2_h2_10")) / 40f / s2Zero);
        ch4.addProperty("lfab_s2", s2Zero);
        JsonArray ch4Lines = new JsonArray();
        ch4Lines.add(line(0, s2Zero / s2Zero));
        ch4Lines.add(line(10, s2Zero / f(d, "s2_ch4_10")));
        ch4Lines.add(line(50, s2Zero / f(d, "s2_ch4_50")));
        ch4.add("lines", ch4Lines);
        JsonObject o = new JsonObject();
        o.addProperty("cal_date", Instant.ofEpochMilli(addedOn).atZone(ZoneOffset.UTC).toLocalDate().toString());
        o.add("adjusters", JsonNull.INSTANCE);
        o.add("h2", h2);
        o.add("ch4", ch4);
        o.add("device", withCalibration ? d : JsonNull.INSTANCE);
        o.add("h2_2_1", JsonNull.INSTANCE);
        return o;
    }

    /**
     * ABCCorrectionJSON for a test's baseline: within 10% of the factory zero-gas reading no
     * correction is needed ('F'); otherwise the calibration readings are scaled by the drift and
     * given as Rs/R0 ratios k1 (0 ppm), k2 (10 ppm), k3 (50 ppm) relative to z = the baseline ('E').
     */
    JsonObject baseCorrection(JsonObject d, float base, int conversionId) {
        float zero = f(d, "s1_zero_gas");
        float drift = base / zero;
        JsonObject o = new JsonObject();
        boolean needed = Math.abs(drift - 1) > 0.1f && base > 0 && f(d, "s1_h2_50") * drift < MAX_ADC;
        o.addProperty("code", needed ? "E" : "F");
        o.addProperty("http_response_code", 200);
        o.addProperty("http_response_msg", "OK");
        o.addProperty("message", needed ? "Baseline drift " + Math.round((drift - 1) * 100) + "%" : "No correction needed");
        o.addProperty("sensor_conv_id", needed ? conversionId : 0);
        float rz = MAX_ADC / base - 1;
        o.addProperty("k1", needed ? (MAX_ADC / (zero * drift) - 1) / rz : -1);
        o.addProperty("k2", needed ? (MAX_ADC / (f(d, "s1_h2_10") * drift) - 1) / rz : -1);
        o.addProperty("k3", needed ? (MAX_ADC / (f(d, "s1_h2_50") * drift) - 1) / rz : -1);
        o.addProperty("z", needed ? base : -1);
        return o;
    }

    private static String firmwareName(boolean gen2, double version) {
        return "fw_" + (gen2 ? "gen2" : "gen1") + "_" + version + ".hex";
    }

    /** The get_firmware_version reply: latest version for the device family and its download URL. */
    JsonObject firmware(int genId, String base) {
        double version = firmwareVersions.get(isGen2(genId));
        JsonObject o = new JsonObject();
        o.addProperty("current_firmware_version", version);
        o.addProperty("download_URL", base + "firmware/" + firmwareName(isGen2(genId), version));
        return o;
    }

    byte[] modelFile(String name) {
        return models.get(name);
    }

    byte[] firmwareFile(String name) {
        return firmwareFiles.get(name);
    }

    private static byte[] gzip(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A PMML 4.3 linear regression of target on the named model inputs. */
    private static String pmml(String target, double intercept, String[] inputs, double[] coefficients) {
        StringBuilder fields = new StringBuilder();
        StringBuilder mining = new StringBuilder();
        StringBuilder predictors = new StringBuilder();
        for (int i = 0; i < inputs.length; i++) {
            fields.append("    <DataField name=\"").append(inputs[i]).append("\" optype=\"continuous\" dataType=\"double\"/>\n");
            mining.append("      <MiningField name=\"").append(inputs[i]).append("\"/>\n");
            predictors.append("      <NumericPredictor name=\"").append(inputs[i]).append("\" coefficient=\"")
                    .append(coefficients[i]).append("\"/>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<PMML xmlns=\"http://www.dmg.org/PMML-4_3\" version=\"4.3\">\n"
                + "  <Header description=\"backend stand-in " + target + " model\"/>\n"
                + "  <DataDictionary numberOfFields=\"" + (inputs.length + 1) + "\">\n" + fields
                + "    <DataField name=\"" + target + "\" optype=\"continuous\" dataType=\"double\"/>\n"
                + "  </DataDictionary>\n"
                + "  <RegressionModel functionName=\"regression\" modelName=\"" + target + "\">\n"
                + "    <MiningSchema>\n" + mining
                + "      <MiningField name=\"" + target + "\" usageType=\"target\"/>\n"
                + "    </MiningSchema>\n"
                + "    <RegressionTable intercept=\"" + intercept + "\">\n" + predictors
                + "    </RegressionTable>\n"
                + "  </RegressionModel>\n"
                + "</PMML>\n";
    }

    /**
     * Firmware image as Intel HEX, an application at 0x18000 (above the soft device, as Nordic's DFU library
     * sends it): 32 data records of 16 bytes, the first "version <version>" NUL-padded (the revision
     * device.BreathDevice reports once it runs the image), the others derived from the version, then EOF.
     */
    private static byte[] intelHex(double version) {
        StringBuilder sb = new StringBuilder(":020000040001F9\n");
        byte[] head = Arrays.copyOf(("version " + version).getBytes(StandardCharsets.US_ASCII), 16);
        int seed = (int) Math.round(version * 10);
        for (int address = 0x8000; address < 0x8200; address += 16) {
            int sum = 16 + (address >> 8) + (address & 0xFF);
            sb.append(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                int b = address == 0x8000 ? head[i] & 0xFF : ((address + i) * 31 + seed) & 0xFF;
                sum += b;
                sb.append(String.format("%02X", b));
            }
            sb.append(String.format("%02X", (-sum) & 0xFF)).append('\n');
        }
        sb.append(":00000001FF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
