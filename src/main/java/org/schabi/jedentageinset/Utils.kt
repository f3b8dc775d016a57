/*
 * Builds a standard toast whose message text has a transparent background, returned unshown so the
 * caller must call show().
 */
package org.schabi.jedentageinset

import android.content.Context
import android.widget.TextView
import android.widget.Toast

object Utils {

    fun getCustomToast(context: Context, message: String, duration: Int): Toast {
        val toast = Toast.makeText(context, message, duration)
        val text = toast.view.findViewById<TextView>(android.R.id.message)
        text.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
        return toast
    }

}
