/*
 * Holds one device record and classifies it by device_gen_id. isGen2, getDeviceTypeName and the
 * isMA, isENS and isMA2 checks are each a fixed lookup on that id, and every other field is stored
 * exactly as given to the constructor.
 */
package com.prirovo.pressdemo.DataTypes;

public class Device {
    public int device_id;
    public long created_on;
    public int customer_id;
    public int color_id;
    public String name;
    public String uuid;
    public int batch;
    public int version;

    /**
     * The s1_ and s2_ float values are copied from constructor arguments and are not read by any
     * method of this class.
     */
    public float s1_zero_gas;
    public float s2_zero_gas;
    public float s1_h2_10;
    public float s1_h2_20;
    public float s2_h2_10;
    public float s1_h2_50;
    public float s2_h2_50;
    public float s1_ch4_10;
    public float s2_ch4_10;
    public float s1_ch4_50;
    public float s2_ch4_50;
    public float s1_h2_100;

    public int led_id;
    public int device_gen_id;
    /**
     * Stored as a String, not a boolean.
     */
    public String is_activated;

    /**
     * Arguments are assigned in declaration order. Many are adjacent floats, so swapped arguments
     * still compile, and callers must match this order exactly.
     */
    public Device(int device_id, long created_on, int customer_id, int color_id, String name,
                  String uuid, int batch, int version, float s1_zero_gas, float s2_zero_gas,
                  float s1_h2_10, float s1_h2_20, float s2_h2_10, float s1_h2_50, float s2_h2_50,
                  float s1_ch4_10, float s2_ch4_10, float s1_ch4_50, float s2_ch4_50,
                  float s1_h2_100, int led_id, int device_gen_id, String is_activated) {
        this.device_id = device_id;
        this.created_on = created_on;
        this.customer_id = customer_id;
        this.color_id = color_id;
        this.name = name;
        this.uuid = uuid;
        this.batch = batch;
        this.version = version;
        this.s1_zero_gas = s1_zero_gas;
        this.s2_zero_gas = s2_zero_gas;
        this.s1_h2_10 = s1_h2_10;
        this.s1_h2_20 = s1_h2_20;
        this.s2_h2_10 = s2_h2_10;
        this.s1_h2_50 = s1_h2_50;
        this.s2_h2_50 = s2_h2_50;

        this.s1_ch4_10 = s1_ch4_10;
        this.s2_ch4_10 = s2_ch4_10;
        this.s1_ch4_50 = s1_ch4_50;
        this.s2_ch4_50 = s2_ch4_50;
        this.s1_h2_100 = s1_h2_100;

        this.led_id = led_id;
        this.device_gen_id = device_gen_id;
        this.is_activated = is_activated;
    }

    public boolean isGen2() {
        return isGenIdGen2(device_gen_id);
    }

    /**
     * True for ids 2, 4, 5, 6, 7 and 8. False for 3 and for any other value.
     */
    public static boolean isGenIdGen2(int gen_id) {
        return gen_id == 2 || gen_id == 4 || gen_id == 5 || gen_id == 6
                || gen_id == 7 || gen_id == 8;
    }

    /**
     * Any id not listed here, such as 0 or 1, falls to "AIRE". Id 3 is the only "MedAIRE" case,
     * and isGen2 is false for it.
     */
    public String getDeviceTypeName() {
        switch (device_gen_id){
            case 3: return "MedAIRE";
            case 4:
            case 6:
            case 8: return "MedAIRE 2";
            case 2:
            case 5:
            case 7: return "AIRE 2";
            default: return "AIRE";
        }
    }

    /**
     * isMA covers 3, 4, 6 and 8, and isMA2 is the same set without 3. isENS covers 5 to 8, so ids
     * 6 and 8 count as both MA2 and ENS.
     */
    public boolean isMA(){return device_gen_id == 4 || device_gen_id == 6 || device_gen_id == 3 || device_gen_id == 8;}
    public boolean isENS() {return device_gen_id == 5 || device_gen_id == 6 || device_gen_id == 7 || device_gen_id == 8;}
    public boolean isMA2(){return device_gen_id == 4 || device_gen_id == 6 || device_gen_id == 8;}
}
