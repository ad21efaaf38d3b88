// Stand-in: no analytics service exists here, so events and their parameters go to the log.
package com.galnodor.core

import android.util.Log

class Analytics {
    companion object {
        /**
         * Writes one info line tagged Analytics: the event name, a space, then the parameter map's
         * toString.
         */
        fun logEvent(name: String, params: Map<String, Any?>) {
            Log.i("Analytics", "$name $params")
        }
    }
}
