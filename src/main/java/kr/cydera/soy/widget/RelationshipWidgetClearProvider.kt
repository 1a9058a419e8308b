package kr.cydera.soy.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kr.cydera.soy.R

/**
 * Same data and view ids as [RelationshipWidgetProvider], rendered with its own layout.
 */
internal class RelationshipWidgetClearProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        RelationshipWidgetProvider.updateWidgets(context, appWidgetManager, appWidgetIds, R.layout.relationship_widget_clear)
    }
}
