/*
 * Wraps one created_on string in a package-private field with no accessor.
 */
package com.prirovo.pressdemo.DataTypes;

public class DeletePeriod {
    String created_on;

    public DeletePeriod(String created_on) {
        this.created_on = created_on;
    }
}
