/*
 * Stores the first-met date as an ISO date string in private SharedPreferences.
 * RelationshipWidgetProvider reads it back through firstMetDate on each redraw.
 */
package kr.cydera.soy.widget

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

internal object RelationshipWidgetStore {
    private const val PREFS_NAME = "relationship_widget"
    private const val KEY_FIRST_MET_DATE = "first_met_date"

    fun firstMetDate(context: Context): String? = prefs(context).getString(KEY_FIRST_MET_DATE, null)

    fun saveFirstMetDate(context: Context, firstMetDate: String?) {
        // Trims the input before storing it, so " 2024-01-01 " is saved as "2024-01-01". A null,
        // blank or unparseable value removes the key instead of storing a bad date.
        val normalized = firstMetDate?.trim()?.takeIf { it.isNotEmpty() && isValidDateKey(it) }
        prefs(context).edit().apply {
            if (normalized == null) {
                remove(KEY_FIRST_MET_DATE)
            } else {
                putString(KEY_FIRST_MET_DATE, normalized)
            }
        }.apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun isValidDateKey(value: String): Boolean =
        runCatching { LocalDate.parse(value) }.isSuccess
}
