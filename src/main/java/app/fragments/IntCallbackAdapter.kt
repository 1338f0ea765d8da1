package app.fragments

import app.dialogs.StyledListDialog

// turns a lambda into the StyledListDialog.OptionChangedListener interface
class IntCallbackAdapter(private val listener: (Int) -> Unit) :
    StyledListDialog.OptionChangedListener {

    override fun onOptionChanged(newValue: Int) {
        // Forwards every chosen value unchanged, repeats included.
        listener(newValue)
    }
}
