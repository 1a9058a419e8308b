/*
 * Draws the relationship home-screen widget from the stored first-met date. It computes the state
 * for today in the Seoul zone, then fills in the day count and the next-milestone line. When no
 * valid date is stored, it shows placeholder text instead. onUpdate redraws only this provider's
 * layout, while updateAll looks up the placed instances of each provider class and redraws them
 * with their own layouts. Tapping any instance opens MainActivity at the app's base URL.
 */
package kr.cydera.soy.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kr.cydera.soy.MainActivity
import kr.cydera.soy.R

internal class RelationshipWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds, R.layout.relationship_widget)
    }

    companion object {
        /**
         * A fixed zone makes the day count roll over at Seoul midnight, whatever the device's time
         * zone is.
         */
        private val seoulZone: ZoneId = ZoneId.of("Asia/Seoul")
        private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("M월 d일", Locale.KOREAN)

        fun updateAll(context: Context) {
            // 3종 위젯을 한꺼번에 최신 데이터로 다시 그린다.
            refresh(context, RelationshipWidgetProvider::class.java, R.layout.relationship_widget)
            refresh(context, RelationshipWidgetClearProvider::class.java, R.layout.relationship_widget_clear)
            refresh(context, RelationshipWidgetClearSoftProvider::class.java, R.layout.relationship_widget_clear_soft)
        }

        private fun refresh(context: Context, cls: Class<*>, layoutRes: Int) {
            val manager = AppWidgetManager.getInstance(context)
            // Returns the ids of the placed instances of that provider; if there are none,
            // updateWidgets returns early.
            val ids = manager.getAppWidgetIds(ComponentName(context, cls))
            updateWidgets(context, manager, ids, layoutRes)
        }

        internal fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            layoutRes: Int,
        ) {
            if (appWidgetIds.isEmpty()) return
            // Today is read once per batch, so every instance in the loop shows the same day, even
            // if midnight passes during the loop.
            val today = LocalDate.now(seoulZone)
            // One state is shared by all ids, but a new RemoteViews is built for each widget.
            val state = RelationshipMilestones.state(RelationshipWidgetStore.firstMetDate(context), today)
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(appWidgetId, views(context, state, layoutRes))
            }
        }

        private fun views(context: Context, state: RelationshipWidgetState?, layoutRes: Int): RemoteViews {
            val views = RemoteViews(context.packageName, layoutRes)
            views.setOnClickPendingIntent(R.id.relationship_widget_root, launchIntent(context))
            // State is null when the date is missing, unparseable or later than today.
            if (state == null) {
                views.setTextViewText(R.id.relationship_widget_days, "+ --")
                views.setTextViewText(R.id.relationship_widget_next_value, "우리 탭에서 날짜 설정")
                return views
            }

            val next = state.nextMilestone
            views.setTextViewText(R.id.relationship_widget_days, "+ ${format(state.daysTogether)}")
            // For example, 12 days before D+300 on April 9 this reads "D-12 · D+300 4월 9일"; on the
            // day itself only the label is shown.
            val status =
                if (next.daysUntil == 0L) {
                    "오늘 ${next.label}"
                } else {
                    "D-${format(next.daysUntil)} · ${next.label} ${formatDate(next.targetDate)}"
                }
            views.setTextViewText(R.id.relationship_widget_next_value, status)
            return views
        }

        private fun launchIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(context.getString(R.string.app_base_url))
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The same request code and intent make every widget and refresh reuse one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE supplies the
            // mutability flag that recent Android versions require.
            return PendingIntent.getActivity(
                context,
                2506,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Groups digits with commas, so 1234 becomes "1,234".
         */
        private fun format(days: Long): String = "%,d".format(Locale.KOREA, days)

        private fun formatDate(date: LocalDate): String = date.format(dateFormatter)
    }
}
