/*
 * Labels axis position 1 as Hard and positions 7 and 8 as Liquid; other positions get an empty
 * label.
 */
package app.fragments

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

class FoodTypeAxisFormatter: ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase): String {
        val labels = arrayOf("", "Hard", "", "","","", "", "Liquid"); //8 values

        // The array has no slot 8, so 8 reuses the label at index 7.
        if(value.toInt() == 8)
            return labels[7]
        else
            return labels[value.toInt()]


    }
}
