package kr.cydera.soy.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kr.cydera.soy.R
import kr.cydera.soy.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelationshipWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val launcher = shadowOf(AppWidgetManager.getInstance(context))

    /** Places one widget of each style, as the launcher does, and returns their ids. */
    private fun placeAllStyles(): List<Int> {
        launcher.setAlwaysRecreateViewsDuringUpdate(true)
        return listOf(
            RelationshipWidgetProvider::class.java,
            RelationshipWidgetClearProvider::class.java,
            RelationshipWidgetClearSoftProvider::class.java,
        ).map { launcher.createWidget(it, R.layout.relationship_widget) }
    }

    private fun texts(id: Int): List<String> = listOf(R.id.relationship_widget_days, R.id.relationship_widget_next_value)
        .map { launcher.getViewFor(id).findViewById<TextView>(it)!!.text.toString() }

    @Test
    fun eachStyleWithoutADateShowsPlaceholdersInItsOwnLayoutAndATapOpensTheApp() {
        val ids = placeAllStyles()
        ids.forEach { assertEquals(listOf("+ --", "우리 탭에서 날짜 설정"), texts(it)) }
        assertEquals(3, ids.map { (launcher.getViewFor(it).background as ColorDrawable).color }.toSet().size)

        launcher.getViewFor(ids[2]).performClick()
        val tap = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("http://localhost:3000", shadowOf(startMainActivity(tap)).lastLoadedUrl)
    }

    @Test
    fun dateSetByTheWebAppShowsInEveryStyleAndBlankClearsIt() {
        val ids = placeAllStyles()
        val bridge = shadowOf(startMainActivity(Intent(Intent.ACTION_MAIN))).getJavascriptInterface("SoyAndroid")
        val setFirstMetDate = bridge.javaClass.getMethod("setFirstMetDate", String::class.java)
        val today = LocalDate.now(ZoneId.of("Asia/Seoul"))

        setFirstMetDate.invoke(bridge, today.minusDays(1233).toString())
        val next = "D-66 · D+1300 " + today.plusDays(66).format(DateTimeFormatter.ofPattern("M월 d일"))
        ids.forEach { assertEquals(listOf("+ 1,234", next), texts(it)) }

        setFirstMetDate.invoke(bridge, today.minusDays(99).toString())
        ids.forEach { assertEquals(listOf("+ 100", "오늘 D+100"), texts(it)) }

        setFirstMetDate.invoke(bridge, " ")
        ids.forEach { assertEquals(listOf("+ --", "우리 탭에서 날짜 설정"), texts(it)) }
    }
}
