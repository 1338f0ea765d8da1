/*
 * Holds one parsed model input: fp_id takes the stage code, slot the value slot, ppm the
 * calibration code, and threshold the number parsed from counter names.
 */
package app.model;

public class FeatureSpec {
    public FeatureSpec(Integer fp_id, Integer slot, Integer ppm) {
        this.fp_id = fp_id;
        this.slot = slot;
        this.ppm = ppm;
    }
    public FeatureSpec(Integer fp_id, Integer slot, Integer ppm, Integer threshold) {
        this.fp_id = fp_id;
        this.slot = slot;
        this.ppm = ppm;
        this.threshold = threshold;
    }

    public Integer fp_id;
    public Integer ppm;
    public Integer slot;
    public Integer threshold;

    public boolean hasCalibration() { return ppm != null; }
}
