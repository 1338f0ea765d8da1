/*
 * Joins a symptom log row with its symptom's label, and splits back into the two narrower records
 * on demand.
 */
package com.prirovo.pressdemo.DataTypes;

/*全量症状记录*/
public class SymptomLogFullEntry {
    public int uid;
    public long logged_on;
    public long pertains_to;
    public long symptom_created_on;
    public String label;
    public float value;

    /**
     * The score arrives as a boxed Float, so passing null throws a NullPointerException when it is
     * unboxed into value.
     */
    public SymptomLogFullEntry(int uid,long logged_on, long pertains_to,long symptom_created_on, String label, Float symptom_value){
        this.uid= uid;
        this.logged_on= logged_on;
        this.pertains_to= pertains_to;
        this.symptom_created_on= symptom_created_on;
        this.label = label;
        this.value= symptom_value;
    }
    //复制对象
    @Override
    public SymptomLogFullEntry clone(){
        // Builds a new instance from the same field values; label is shared, which is harmless
        // because strings are immutable.
        return new SymptomLogFullEntry(uid,logged_on,pertains_to,symptom_created_on,label,value);
    }

    //转换方法：转回表有的数据
    public Symptom toSymptom(){
        return new Symptom(uid,symptom_created_on,label,false,value);
    }
    /**
     * Maps logged_on to created_on and symptom_created_on to symptom_label_created_on; label is
     * dropped.
     */
    public SymptomLogEntry toSymptomLogEntry(){
        return new SymptomLogEntry(uid,logged_on,pertains_to,symptom_created_on,value);
    }
}
