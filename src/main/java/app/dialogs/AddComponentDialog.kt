/*
 * Shows a dialog for setting the amount and unit, and sometimes the title, of a food item, meal,
 * combo or combo ingredient. A builder method first stores the item, sets `mode` and returns the
 * fragment so it can be chained with `setListener`. `onCreateView` then fills the heading, title,
 * quantity and unit dropdown from the mode and the item's runtime type, and attaches the submit
 * handler for that mode. Each submit handler parses a locale-formatted number and rejects empty or
 * zero input with a toast. It then turns the dropdown choice into a unit id, changes the item in
 * place (or creates a new `MealContent`), calls `listener.onSave` and dismisses. The delete button
 * calls `onDelete` and dismisses without changing anything.
 */
package app.dialogs

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.database.FoodSearchAdapter
import app.database.FoodSuggestion
import app.database.MealLogFoodAdapter
import com.prirovo.pressdemo.DataTypes.Combo
import com.prirovo.pressdemo.DataTypes.ComboContent
import com.prirovo.pressdemo.DataTypes.Meal
import com.prirovo.pressdemo.DataTypes.MealContent
import com.prirovo.pressdemo.FoodSearchAPI.SearchResult.FMFood
import com.prirovo.pressdemo.MealLogActivity
import com.prirovo.pressdemo.R
import com.prirovo.pressdemo.Utils.DropDown
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

class AddComponentDialog : DialogFragment() {

    /**
     * Stays -1 until a builder method runs. `onCreateView` reads it once to choose the initial
     * field contents and which submit handler the button gets, so the builder call has to come
     * before the dialog is shown.
     */
    private var mode: Int = -1

    /**
     * Every call goes through a safe call. With no listener, the submit handlers still change the
     * component in place and dismiss, but no one is told.
     */
    private var listener: Listener? = null

    /**
     * Read only when `component` is null, to prefill the title field.
     */
    private var initialTitle: String? = null
    private var logId: Long? = null

    /**
     * Needed in modes 2 and 3: `submitComboAmount` dereferences it with `!!`, so those modes throw
     * on submit if it was passed as null.
     */
    private var mealData: MealLogFoodAdapter? = null
    /**
     * The item being edited. Submit handlers change it in place and pass this same object to
     * `onSave`. In mode 0 it starts as null and `submitMealContent` puts a newly built
     * `MealContent` here.
     */
    private var component: FoodSuggestion? = null

    /**
     * The meal's current total in mode 3. It is the divisor of the scaling factor in
     * `submitComboAmount` and keeps its default of 1 unless `editMeal` sets it.
     */
    private var mealAmount: Float = 1f
    private var mealLog: MealLogActivity? = null

    /**
     * `onSave` receives the changed component (or the new one in mode 0). `onDelete` receives the
     * component as it was, unchanged.
     */
    interface Listener {
        fun onSave(component: FoodSuggestion?)
        fun onDelete(component: FoodSuggestion?)
    }

    /**
     * Modes:
     *
     * 0 - new ingredient
     * 1 - re-edit ingredient
     * 2 - re-edit combo amount
     * 3 - re-edit meal amount
     * 4 - amount of combo ingredient
     * 5 - search food serving
     *
     */

    // use as constructor
    fun newCustom(title: String?): AddComponentDialog {
        // Mode 0 keeps `component` null, so the dialog starts with the "new" heading and the given
        // title.
        initialTitle = title
        mode = 0
        return this
    }

    /**
     * Mode 2. `submitComboAmount` casts the component to `Combo` and writes into `foodData`, so
     * both must be set to match.
     */
    fun editCombo(component:FoodSuggestion?,
                  foodData: MealLogFoodAdapter?
    ): AddComponentDialog {
        this.component = component
        this.mealData = foodData
        mode = 2
        return this
    }

    /**
     * Mode 1. `onCreateView` and `submitMealContent` cast the component to `MealContent`, so a
     * null or other type throws.
     */
    fun editMealContent(
        component: FoodSuggestion?,
        mealLog: MealLogActivity?, logId: Long?): AddComponentDialog {
        this.mealLog = mealLog
        this.component = component
        mode = 1
        this.logId = logId
        return this
    }

    /**
     * Mode 5. On submit only a `MealContent` or `FMFood` is changed; a component of any other type
     * is passed to `onSave` unchanged.
     */
    fun editFood(food: FoodSuggestion?): AddComponentDialog {
        component = food
        mode = 5
        return this
    }

    /**
     * Mode 3. `mealAmount` is the total before editing, used to scale the meal's ingredients.
     */
    fun editMeal(component: FoodSuggestion?,
                 mealData: MealLogFoodAdapter?,
                 mealAmount: Float): AddComponentDialog{
        this.component = component
        this.mealAmount = mealAmount
        this.mealData = mealData
        mode = 3
        return this
    }

    /**
     * Mode 4. `submitComboContent` casts the component to `ComboContent`.
     */
    fun editComboContent(food: FoodSuggestion?): AddComponentDialog {
        component = food
        mode = 4
        return this
    }


    fun setListener(listener: Listener?): AddComponentDialog {
        this.listener = listener
        return this
    }

    /**
     * Whole values print with no decimals and others with two, in the default locale. For example,
     * 2.0 gives "2" and 2.5 gives "2.50". The output goes back through `parseAmount` on submit.
     */
    private fun formatAmount(amount: Float): String {
        if ((amount.toInt().toFloat()) == amount) {
            return String.format("%.0f", amount)
        } else {
            return String.format("%.2f", amount)
        }
    }

    /**
     * `NumberFormat.parse` reads the longest leading number and ignores the rest, so "2abc" gives
     * 2. It throws `ParseException` only when no number starts the text. Grouping follows the
     * locale, so in an English locale "1,5" reads as 15. A null result becomes 0, which every
     * caller rejects as zero.
     */
    @Throws(ParseException::class)
    private fun parseAmount(input: String): Float {
        val formatter = NumberFormat.getInstance(Locale.getDefault())
        val number: Number? = formatter.parse(input)
        return number?.toFloat() ?: 0f
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // `requestFeature` must run before any content is added to the window, which is why it
        // comes before inflating the layout.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ResourcesCompat.getDrawable(resources,
            R.drawable.rounded_transparent_background, null))

        val view = inflater.inflate(
            R.layout.dialog_add_custom_component, container, false
        )

        val heading: TextView = view.findViewById(R.id.tv_heading)
        val quantityEditText = view.findViewById<EditText>(R.id.et_quantity)
        val titleEditText = view.findViewById<TextView>(R.id.et_title)
        val submitButton = view.findViewById<AppCompatButton>(R.id.button_submit)
        val deleteButton = view.findViewById<Button>(R.id.button_delete)

        val unitsDropdown = view.findViewById<DropDown>(R.id.dropdown_units)

        // `dismiss` does not end this method. The view is still built, but no branch of the mode
        // `when` matches, so the submit button gets no listener.
        if(this.mode == -1) dismiss()

        if (component != null) {
            heading.setText(R.string.add_component_heading_edit)
            titleEditText.setText(component!!.suggestionLabel)
        } else {
            heading.setText(R.string.add_component_heading_new)
            titleEditText.setText(initialTitle)
        }

        // The food group id comes only from a `MealContent` found by its `fid`. It stays 0 for
        // other types or a missing food.
        val searchAdapter = FoodSearchAdapter(false)
        var fgid: Int = 0
        if (component is MealContent) {
            fgid = searchAdapter.getFoodById((component as MealContent).fid)?.fgid
                ?: 0
        }

        // The dropdown tag is an index into this list. By default the order is unit 1, unit 2,
        // unit 3, unit 7, unit 8. When `fgid` is 10 or 13, unit 3 is not inserted at index 2 and
        // unit 8 is not appended, leaving unit 1, unit 2, unit 7.
        val unitsList = ArrayList<String>()
        unitsList.add(resources.getString(R.string.custom_challenge_unit_1_main))
        unitsList.add(resources.getString(R.string.custom_challenge_unit_2_main))
        unitsList.add(resources.getString(R.string.custom_challenge_unit_7_main))
        if (fgid != 10 && fgid != 13) {
            unitsList.add(2, resources.getString(R.string.custom_challenge_unit_3_main))
            unitsList.add(resources.getString(R.string.custom_challenge_unit_8_main))
        }

        if (mode == 0) {
            unitsDropdown.setText(R.string.custom_challenge_unit_1_main)
            unitsDropdown.tag = 0
        } else if (mode == 1) {
            val component = component as MealContent
            val mealFoodAdapter = FoodSearchAdapter(false)
            val mealContentData = mealFoodAdapter.getFoodById(component.fid)

            // For example, `nu_label` "slice" with `serving_si` 60 and `serving_natural` 2 gives
            // "Slice (30.0 g)" at position 0. `submitMealContent` matches by label, so this custom
            // text falls to its else branch and saves as unit 1.
            if (mealContentData != null && mealContentData.hasNaturalUnitLabel()) {
                // capitalised natural unit label with its weight per unit
                val customUnitLabel = mealContentData.nu_label.substring(0, 1)
                    .uppercase(Locale.getDefault()) +
                        mealContentData.nu_label.substring(1) +
                        String.format(" (%.1f g)",
                            mealContentData.serving_si / mealContentData.serving_natural)
                unitsList[0] = customUnitLabel
            }

            // Units 1 to 3 use fixed positions. Units 7 and 8 are found by label because their
            // index moves with `fgid`. Any other `units_id` leaves the dropdown text and tag as
            // set by the layout.
            when (component.units_id) {
                1 -> {
                    unitsDropdown.setText(unitsList[0])
                    unitsDropdown.tag = 0
                }
                2 -> {
                    unitsDropdown.setText(unitsList[1])
                    unitsDropdown.tag = 1
                }
                3 -> {
                    unitsDropdown.setText(unitsList[2])
                    unitsDropdown.tag = 2
                }
                7 -> {
                    val myTag = unitsList.indexOf(
                        getString(R.string.custom_challenge_unit_7_main))
                    unitsDropdown.setText(unitsList[myTag])
                    unitsDropdown.tag = myTag
                }
                8 -> {
                    val myTag = unitsList.indexOf(
                        getString(R.string.custom_challenge_unit_8_main))
                    unitsDropdown.setText(unitsList[myTag])
                    unitsDropdown.tag = myTag
                }
            }
            quantityEditText.setText(formatAmount(component.amount))
        } else if (mode == 5) {
            // A new serving defaults to 100 of unit 2, at position 1 of the list.
            unitsDropdown.setText(unitsList[1])
            unitsDropdown.tag = 1
            quantityEditText.setText("100")

            // Showing the keyboard on focus is set up only on API 26 and higher, where
            // `isFocusedByDefault` exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                quantityEditText.showSoftInputOnFocus = true
                quantityEditText.isFocusedByDefault = true
                dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                quantityEditText.requestFocus()
            }
        } else { // mode 2, 3, 4
            // A ComboContent stored in recipe units (`units_id` 1) with a natural unit label and a
            // positive ratio is shown in that natural unit. For example, amount 0.5 with ratio 4
            // and label "cookie" shows "2" cookie. Otherwise it shows the raw amount with the
            // label "Recipe". `submitComboContent` divides by the same ratio to reverse this.
            if (this.component is ComboContent) {
                var amount = (this.component as ComboContent).amount
                val customUnitLabel:String
                val origUnitLabel: String? = (this.component as ComboContent).combo_nu_label
                val servingRatio: Float = (this.component as ComboContent).combo_recipe_serving_ratio

                if (origUnitLabel == null ||
                    (this.component as ComboContent).units_id != 1
                    || servingRatio <= 0f
                ) {
                    customUnitLabel = "Recipe"
                } else {
                    customUnitLabel = origUnitLabel
                    amount = amount * servingRatio
                }

                quantityEditText.setText(formatAmount(amount))

                // The list is cut down to two entries so that tag 0 and tag 1 map to units 1 and 2
                // in `submitComboContent`.
                unitsList.clear()
                unitsList.add(customUnitLabel)
                unitsList.add(resources.getString(R.string.custom_challenge_unit_2_main))
                if ((this.component as ComboContent).units_id == 1) {
                    unitsDropdown.setText(unitsList[0])
                    unitsDropdown.tag = 0
                } else {
                    unitsDropdown.setText(unitsList[1])
                    unitsDropdown.tag = 1
                }
            } else if (this.component is Combo) {
                quantityEditText.setText(formatAmount((this.component as Combo).amount))
                if ((this.component as Combo).nu_label?.isNotEmpty() == true) {
                    unitsDropdown.setText((this.component as Combo).nu_label)
                }
                unitsDropdown.isEnabled = false
                unitsDropdown.tag = 0
            } else if (this.component is Meal) {
                quantityEditText.setText(formatAmount(this.mealAmount))
                unitsDropdown.setText(unitsList[0])
                unitsDropdown.isEnabled = false
                unitsDropdown.tag = 0
            }
        }

        // The options are set after every branch above has finished changing `unitsList`, so the
        // dropdown offers the final list.
        unitsDropdown.setOptions(unitsList)

        // Modes 0 and 1 share `submitMealContent`, and modes 2 and 3 share `submitComboAmount`.
        when (mode) {
            0 -> {
                submitButton.setOnClickListener { v ->
                    this.submitMealContent(quantityEditText, titleEditText, this, unitsDropdown, v)
                }
            }
            1 -> {
                submitButton.setOnClickListener { v ->
                    this.submitMealContent(quantityEditText, titleEditText, this, unitsDropdown, v)
                }
            }
            2 -> {
                submitButton.setOnClickListener { v ->
                    this.submitComboAmount(quantityEditText, this, v)
                }
            }
            3 -> {
                submitButton.setOnClickListener { v ->
                    this.submitComboAmount(quantityEditText, this, v)
                }
            }
            4 -> {
                submitButton.setOnClickListener { v ->
                    this.submitComboContent(quantityEditText, this, unitsDropdown, v)
                }
            }
            5 -> {
                submitButton.setOnClickListener { v ->
                    this.submitFoodServing(quantityEditText, titleEditText, this, unitsDropdown, v)
                }
            }
        }

        // Only modes 0 and 5 hide delete. Modes 2 and 3 use the general delete label, and the rest
        // use the ingredient label.
        deleteButton.visibility = if (mode == 0 || mode == 5) View.GONE else View.VISIBLE
        deleteButton.setText(if (mode == 2 || mode == 3)
            R.string.dialog_delete else R.string.dialog_delete_ingredient)
        deleteButton.setOnClickListener { v ->
            this.deleteComponent(this, v) }

        return view
    }

    /**
     * The title must be non-empty, but it is not written back. Only the amount and unit are
     * changed.
     */
    private fun submitFoodServing(
        quantityET: EditText,
        titleET: TextView,
        ACD: AddComponentDialog,
        unitsDD: DropDown,
        view: View?
    ) {
        val amount: String = quantityET.text.toString()
        val title: String = titleET.text.toString()

        if (amount == "" || title == "") {
            Toast.makeText(ACD.activity, R.string.toast_title_needed, Toast.LENGTH_LONG).show()
        } else {
            val amountVal:Float
            try {
                amountVal = ACD.parseAmount(amount)
            } catch (e: ParseException) {
                e.printStackTrace()
                Toast.makeText(ACD.activity, R.string.toast_failed_to_parse,
                    Toast.LENGTH_LONG).show()
                return
            }

            // A zero result also covers input that `parseAmount` turned into null.
            if (amountVal == 0f) {
                Toast.makeText(ACD.activity, R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show()
                return
            }

            // dropdown position to unit id
            var units_code = 0
            // The tag is the position in unitsList, in the full order: unit 1, unit 2, unit 3,
            // unit 7, unit 8. When fgid is 10 or 13, units 3 and 8 are left out, so position 2
            // holds unit 7 and is recognised by its label.
            when (unitsDD.tag as Int) {
                0 -> units_code = 1
                1 -> units_code = 2
                2 -> units_code = if (unitsDD.text.toString() ==
                    getString(R.string.custom_challenge_unit_7_main)) 7 else 3
                3 -> units_code = 7
                4 -> units_code = 8
                else -> {
                    units_code = 1
                }
            }

            // The local copy lets the type checks below smart-cast the component.
            val component = component

            if (component is MealContent) {
                component.amount = amountVal
                component.units_id = units_code
            } else if (component is FMFood) {
                // The serving size is truncated to an Int, so 150.7 stores 150 and 0.5 stores 0,
                // even though 0.5 passed the zero check.
                component.setServingSize(amountVal.toInt())
                component.setServingUnit(units_code)
            }


            ACD.listener?.onSave(ACD.component)
            ACD.dismiss()
        }
    }

    /**
     * Used for new ingredients (mode 0) and re-edited ingredients (mode 1). The title entered is
     * stored as the label.
     */
    private fun submitMealContent(
        amountET: EditText,
        titleET: TextView,
        ACD: AddComponentDialog,
        unitsDD: DropDown,
        view: View?
    ) {

        val amount: String = amountET.text.toString()
        val title: String = titleET.text.toString()

        if (amount == "" || title == "") {
            Toast.makeText(ACD.activity, R.string.toast_title_needed, Toast.LENGTH_LONG).show()
        } else {
            val amountVal:Float
            try {
                amountVal = ACD.parseAmount(amount)
            } catch (e: ParseException) {
                e.printStackTrace()
                Toast.makeText(ACD.activity, R.string.toast_failed_to_parse,
                    Toast.LENGTH_LONG).show()
                return
            }

            if (amountVal == 0f) {
                Toast.makeText(ACD.activity, R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show()
                return
            }

            // selected unit label to unit id
            var units_code = 0
            // Compares the dropdown text with each unit label. Any other text falls through to
            // the else branch and saves as unit 1.
            when {
                unitsDD.text.toString() == getString(R.string.custom_challenge_unit_2_main) -> units_code = 2
                unitsDD.text.toString() == getString(R.string.custom_challenge_unit_3_main) -> units_code = 3
                unitsDD.text.toString() == getString(R.string.custom_challenge_unit_7_main) -> units_code = 7
                unitsDD.text.toString() == getString(R.string.custom_challenge_unit_8_main) -> units_code = 8
                else -> {
                    units_code = 1
                }
            }

            // With no component, a new `MealContent` is built with id 0. It is stored in the field
            // so that `onSave` below receives it.
            val component = component
            if (component == null) {
                this.component = MealContent(0, title, null, amountVal, units_code)
            } else {
                (component as MealContent).amount = amountVal
                component.units_id = units_code
                component.label = title
            }

            ACD.listener?.onSave(ACD.component)
            ACD.dismiss()
        }
    }

    /**
     * Unit ids come from the dropdown position in the two-entry list set up in `onCreateView`. Tag
     * 0 gives 1, tag 1 gives 2, and any other tag gives 0.
     */
    private fun submitComboContent(
        amountET: EditText,
        ACD: AddComponentDialog,
        unitsDD: DropDown,
        view: View?
    ) {

        val amount: String = amountET.text.toString()
        if (amount.isEmpty()) {
            Toast.makeText(ACD.activity, R.string.toast_title_needed, Toast.LENGTH_LONG).show()
        } else {
            val amountVal: Float
            try {
                amountVal = ACD.parseAmount(amount)
            } catch (e: ParseException) {
                e.printStackTrace()
                Toast.makeText(ACD.activity, R.string.toast_failed_to_parse,
                    Toast.LENGTH_LONG).show()
                return
            }

            if (amountVal == 0f) {
                Toast.makeText(ACD.activity, R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show()
                return
            }

            val UNITS = unitsDD.tag as Int
            var units_code:Int

            if(UNITS == 0) {
                units_code = 1
            } else if(UNITS == 1) {
                units_code = 2
            } else {
                units_code = 0
            }

            var correctedAmount = amountVal
            val component = component as ComboContent

            // if combo with recipe serving as unit is adjusted, adjust amount by combo_recipe_serving_ratio
            if (units_code == 1 && component.units_id == 1 && component.combo_nu_label != null) {
                val servingRatio:Float = component.combo_recipe_serving_ratio
                // This reverses the display conversion. For example, 2 cookies with ratio 4 stores
                // 0.5 recipe units. The check reads the old `units_id` before it is overwritten
                // below, so the order of these steps matters.
                if (servingRatio > 0f) correctedAmount = amountVal / servingRatio
            }

            component.amount = correctedAmount
            component.units_id = units_code
            ACD.listener?.onSave(ACD.component)
            ACD.dismiss()
        }
    }

    /**
     * Handles combo totals (mode 2) and meal totals (mode 3). The new total is compared with the
     * old one to get a factor, and each ingredient of the matching selected item is scaled by that
     * factor.
     */
    private fun submitComboAmount(amountET: EditText, ACD: AddComponentDialog, view: View?) {

        val amount: String = amountET.text.toString()

        if (amount.isEmpty()) {
            Toast.makeText(ACD.activity, R.string.toast_title_needed, Toast.LENGTH_LONG).show()
        } else {
            val amountVal: Float
            try {
                amountVal = ACD.parseAmount(amount)
            } catch (e: ParseException) {
                e.printStackTrace()
                Toast.makeText(ACD.activity, R.string.toast_failed_to_parse,
                    Toast.LENGTH_LONG).show()
                return
            }

            if (amountVal == 0f) {
                Toast.makeText(ACD.activity, R.string.toast_cannot_be_zero, Toast.LENGTH_LONG).show()
                return
            }

            val updateFactor: Float

            // For example, a combo amount going from 2 to 3 gives a factor of 1.5. An old amount
            // of 0 gives a factor of 1, which avoids division by zero. The new amount is also
            // recorded in `comboAmounts` under the combo's id.
            if (ACD.mode == 2) {
                val combo = ACD.component as Combo
                updateFactor =
                    if (combo.amount != 0f) amountVal / combo.amount else 1f
                combo.amount = amountVal
                ACD.mealData!!.comboAmounts[combo.id] = amountVal
            } else {
                // Mode 3 divides by the `mealAmount` passed to `editMeal`, because a Meal's own
                // amount is not read here.
                updateFactor = if (ACD.mealAmount != 0f) amountVal / ACD.mealAmount else 1f
            }

            val data = ACD.mealData
            // Only items in `selectedItems` are scaled. For example, with a factor of 1.5, a 200 g
            // ingredient becomes 300. Ingredients of other types keep their amount.
            if(data!!.selectedItems.containsKey(ACD.component!!.id)) {
                val componentData = data.selectedItems[ACD.component!!.id]
                if (componentData != null) {
                    componentData.amount = amountVal
                    // scale ingredients by the same factor as the total amount
                    componentData.ingredients.forEach { content ->
                        if (content is MealContent) {
                            content.amount = content.amount * updateFactor
                        } else if (content is ComboContent) {
                            content.amount = content.amount * updateFactor
                        }
                    }
                }
            }

            ACD.listener?.onSave(ACD.component)
            ACD.dismiss()
        }
    }

    /**
     * The dialog is widened to full width here, after the window exists, because the layout
     * parameters set during `onCreateView` can be replaced when the dialog is shown.
     */
    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Deletes at once with no confirmation. The component itself is left unchanged, and the
     * listener decides what deleting means.
     */
    private fun deleteComponent(ACD: AddComponentDialog, view: View?) {
        ACD.listener?.onDelete(ACD.component)
        ACD.dismiss()
    }

    companion object {}


}
