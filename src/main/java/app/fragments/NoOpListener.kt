package app.fragments

import r5.m_2
import w5.d_2

/**
 * Chart selection callbacks are accepted and ignored.
 */
class NoOpListener internal constructor() : d_2 {
    override fun a() {
        // no op
    }

    override fun b(chartEntry: m_2, highlight: t5.d_2) {
        // no op
    }
}
