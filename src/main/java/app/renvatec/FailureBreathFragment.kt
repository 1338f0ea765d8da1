/*
 * Inflates the failure breath widget layout and keeps the host, cast to MainActivity, in
 * mainActivity. The cast throws under any other activity, and no data or listeners are wired here.
 */
package app.renvatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.prirovo.pressdemo.MainActivity
import com.prirovo.pressdemo.R

class FailureBreathFragment: Fragment() {

    lateinit var mainActivity: MainActivity
    private lateinit var view: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mainActivity = activity as MainActivity

        view = inflater.inflate(R.layout.item_reset_failure_breath_widget, container, false)

        return view
    }

}
