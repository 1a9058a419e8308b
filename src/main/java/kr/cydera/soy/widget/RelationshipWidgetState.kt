/*
 * Pairs the inclusive day count with the next milestone.
 */
package kr.cydera.soy.widget

internal data class RelationshipWidgetState(
    val daysTogether: Long,
    val nextMilestone: RelationshipMilestone,
)
