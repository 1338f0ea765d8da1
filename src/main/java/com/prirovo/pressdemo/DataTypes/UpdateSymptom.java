/*
 * Carries a symptom update keyed by symptom_created_on, with the hidden value kept as a string.
 */
package com.prirovo.pressdemo.DataTypes;

public class UpdateSymptom {
    String symptom_created_on;
    String hidden;

    public UpdateSymptom(String symptom_created_on, String hidden) {
        this.symptom_created_on = symptom_created_on;
        this.hidden = hidden;
    }
}
