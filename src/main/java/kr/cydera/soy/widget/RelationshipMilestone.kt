/*
 * Holds one upcoming milestone: days left, label, date and D-day number.
 */
package kr.cydera.soy.widget

import java.time.LocalDate

internal data class RelationshipMilestone(
    val daysUntil: Long,
    val label: String,
    val targetDate: LocalDate,
    val targetDDay: Long,
)
