/*
 * Carries a note update whose key, pertains_to value and text are all kept as strings.
 */
package com.prirovo.pressdemo.DataTypes;

public class UpdateNote {
    String created_on_key;
    String pertains_to;
    String text;

    public UpdateNote(String created_on_key, String pertains_to, String text){
        this.created_on_key = created_on_key;
        this.pertains_to = pertains_to;
        this.text = text;
    }
}
