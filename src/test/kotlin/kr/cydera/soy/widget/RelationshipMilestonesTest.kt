package kr.cydera.soy.widget

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RelationshipMilestonesTest {
    private val first = LocalDate.of(2024, 1, 1)

    @Test
    fun nextHundredCountsTheFirstDayAsDayOne() {
        val day250 = RelationshipMilestones.state("2024-01-01", first.plusDays(249))!!
        assertEquals(250L, day250.daysTogether)
        assertEquals(RelationshipMilestone(50, "D+300", first.plusDays(299), 300), day250.nextMilestone)
        // On an exact hundred the milestone is today's, not the next one.
        assertEquals(RelationshipMilestone(0, "D+300", first.plusDays(299), 300),
            RelationshipMilestones.nextMilestone(first, first.plusDays(299)))
        assertEquals("D+100", RelationshipMilestones.nextMilestone(first, first).label)
    }

    @Test
    fun anniversaryWinsATieAndFebruary29FallsBackTo28() {
        // 2018-01-01 is both D+43100 and the 118th anniversary of 1900-01-01.
        assertEquals("118주년",
            RelationshipMilestones.nextMilestone(LocalDate.of(1900, 1, 1), LocalDate.of(2017, 12, 1)).label)
        val leap = RelationshipMilestones.nextMilestone(LocalDate.of(2020, 2, 29), LocalDate.of(2021, 2, 1))
        assertEquals(RelationshipMilestone(27, "1주년", LocalDate.of(2021, 2, 28), 366), leap)
    }

    @Test
    fun futureMissingOrUnparseableDatesGiveNoState() {
        assertNull(RelationshipMilestones.state("2024-01-02", first))
        assertNull(RelationshipMilestones.state(null, first))
        assertNull(RelationshipMilestones.state("2024-13-01", first))
    }
}
