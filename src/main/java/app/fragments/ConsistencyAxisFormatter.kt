package app.fragments

import q5.a_2
import s5.e_2

class ConsistencyAxisFormatter: e_2() {

    override fun a(value: Float, axis: a_2): String {
        val labels = arrayOf("", "Hard", "", "", "Average", "","", "Soft"); //8 values

        // Axis values must lie in 0..7. Only 1, 4 and 7 get a label.
        return labels[value.toInt()]


    }
}
