package app.renvatec

/**
 * Only the 0 and 100 gridlines get text; values are truncated to Int, so 100.9 also shows "10".
 */
class BreathLabelFormatter : s5.e_2() {
    override fun d(value: Float): String {
        return when (value.toInt()) {
            0 -> {
                "0"
            }
            50 -> {
                ""
            }
            100 -> {
                "10"
            }
            else -> {
                ""
            }
        }
    }
}
