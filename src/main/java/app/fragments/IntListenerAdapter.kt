/*
 * Wraps an Int lambda as a StyledListDialog.OptionChangedListener and passes each new option value
 * to it.
 */
package app.fragments

import app.dialogs.StyledListDialog

class IntListenerAdapter(private val listener: (Int) -> Unit) : StyledListDialog.OptionChangedListener {
    override fun onOptionChanged(newValue: Int) {
        listener.invoke(newValue)
    }
}
