/*
 * Computes the inclusive count of days together and the nearest upcoming milestone from a
 * first-met date string. state returns null when the date is missing, unparseable or after today.
 * nextMilestone collects the next 100-day mark and the anniversaries from this year through five
 * years ahead, then picks the soonest of them.
 */
package kr.cydera.soy.widget

import java.time.DateTimeException
import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal object RelationshipMilestones {
    fun state(firstMetDate: String?, today: LocalDate): RelationshipWidgetState? {
        val first = parseDateKey(firstMetDate) ?: return null
        if (today.isBefore(first)) return null

        val daysTogether = dDay(first, today)
        return RelationshipWidgetState(
            daysTogether = daysTogether,
            nextMilestone = nextMilestone(first, today, daysTogether),
        )
    }

    fun nextMilestone(
        first: LocalDate,
        today: LocalDate,
        daysTogether: Long = dDay(first, today),
    ): RelationshipMilestone {
        val candidates = mutableListOf<RelationshipMilestone>()
        // Rounds up to the next multiple of 100 but keeps the count if it is already one, with 100
        // as the floor: day 1 gives 100, day 250 gives 300, and day 300 stays 300.
        val nextHundred = if (daysTogether % 100L == 0L) {
            daysTogether
        } else {
            (daysTogether / 100L + 1L) * 100L
        }.coerceAtLeast(100L)

        candidates += milestoneForDDay(first, today, nextHundred)

        for (year in today.year..today.year + 5) {
            val yearsTogether = year - first.year
            // A year at or before the first year yields no anniversary.
            if (yearsTogether <= 0) continue
            val date = anniversaryDate(first, year)
            // An anniversary falling today is kept, with daysUntil 0.
            if (!date.isBefore(today)) {
                candidates += RelationshipMilestone(
                    daysUntil = ChronoUnit.DAYS.between(today, date),
                    label = "${yearsTogether}주년",
                    targetDate = date,
                    targetDDay = dDay(first, date),
                )
            }
        }

        // The list is never empty because the 100-day candidate is always added. On a tie, an
        // anniversary wins over the D+ mark because its tie-break key is 0.
        return candidates.minWith(
            compareBy<RelationshipMilestone> { it.daysUntil }
                .thenBy { if (it.label.endsWith("주년")) 0 else 1 }
        )
    }

    private fun milestoneForDDay(first: LocalDate, today: LocalDate, targetDDay: Long): RelationshipMilestone {
        // Subtracts one because the first day counts as day 1: with 2024-01-01 as the first date,
        // D+100 lands on 2024-04-09.
        val targetDate = first.plusDays(targetDDay - 1L)
        return RelationshipMilestone(
            daysUntil = ChronoUnit.DAYS.between(today, targetDate),
            label = "D+$targetDDay",
            targetDate = targetDate,
            targetDDay = targetDDay,
        )
    }

    private fun anniversaryDate(first: LocalDate, year: Int): LocalDate =
        try {
            first.withYear(year)
        } catch (_: DateTimeException) {
            LocalDate.of(year, 2, 28)
        }

    private fun parseDateKey(value: String?): LocalDate? {
        if (value.isNullOrBlank()) return null
        return runCatching { LocalDate.parse(value) }.getOrNull()
    }

    /**
     * Counts inclusively, so the same day gives 1 and the next day gives 2.
     */
    private fun dDay(first: LocalDate, target: LocalDate): Long =
        ChronoUnit.DAYS.between(first, target) + 1L
}
