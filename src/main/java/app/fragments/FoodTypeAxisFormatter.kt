package app.fragments

import q5.a_2
import s5.e_2

class FoodTypeAxisFormatter: e_2() {

    override fun a(value: Float, axis: a_2): String {
        val labels = arrayOf("", "Hard", "", "","","", "", "Liquid"); //8 values

        // Value 8 reuses index 7, so both 7 and 8 read "Liquid".
        if(value.toInt() == 8)
            return labels[7]
        else
            return labels[value.toInt()]


    }
}
