package app.daldarix

import q5.a_2
import s5.e_2

class DigestiveAssistantFragment {
	class DaAxisFormatter : e_2() {
		override fun a(value: Float, axis: a_2): String {
			val ibs_c_bars = arrayOf("", "Hard", "", "", "", "", "", "Liquid")
			// value must lie between 0 and 7, or the lookup throws; only indices 1 and 7 carry
			// labels.
			return ibs_c_bars[value.toInt()]
		}
	}
}
