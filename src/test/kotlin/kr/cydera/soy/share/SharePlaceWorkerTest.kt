package kr.cydera.soy.share

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kr.cydera.soy.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class SharePlaceWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var api: HttpServer
    private val unusedFactory = object : WorkerFactory() {
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
    }

    @Before
    fun startApi() {
        api = ApiServer.start(3000)
    }

    @After
    fun stopApi() = api.stop(0)

    private fun idleMainUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs one attempt of the worker, as WorkManager would hand it its input. */
    private fun attempt(text: String, kind: String, runAttemptCount: Int = 0, cookie: String = "session=1"): Result {
        val executor = Executors.newSingleThreadExecutor()
        val input = workDataOf("text" to text, "cookie" to cookie, "kind" to kind, "appBaseUrl" to "http://localhost:3000/")
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(),
            runAttemptCount, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
            unusedFactory, { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })
        val result = SharePlaceWorker(context, params).startWork()
        idleMainUntil { result.isDone }
        return result.get()
    }

    /** Shares [text] to MainActivity as Android delivers it, brings the network up, and waits for the toast. */
    private fun shareToTheApp(text: String): String? {
        ShadowToast.reset()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, share).setup().get().isFinishing)

        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, online) }
        idleMainUntil { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun naverPlaceAndInstagramLinkSharedToTheAppArePostedWithTheSession() {
        CookieManager.getInstance().setCookie("http://localhost:3000", "session=1")
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The stand-in answers 401 without the cookie and reads the name from the posted text.
        assertEquals("'성수 카페' 데이트 장소에 담았어요 📍", shareToTheApp("[네이버 지도]\n성수 카페\n서울 성동구\nhttps://naver.me/x1"))
        assertEquals("팝업 정보를 가져오는 중이에요… 다 되면 알려드릴게요 ✨", shareToTheApp("https://www.instagram.com/p/x1/"))
    }

    @Test
    fun rejectedOrBlankSharesFailWithoutRetry() {
        assertEquals(Result.failure(), attempt("https://naver.me/x1", SharePlaceWorker.KIND_NAVER, cookie = ""))
        assertEquals("기억조각에 먼저 로그인해 주세요", ShadowToast.getTextOfLatestToast())
        assertEquals(Result.failure(), attempt("그냥 글", SharePlaceWorker.KIND_NAVER))
        assertEquals("네이버 지도 링크를 찾지 못했어요", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        assertEquals(Result.failure(), attempt(" ", SharePlaceWorker.KIND_NAVER))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun networkFailureIsRetriedAndToastedOnlyAfterTheLastAttempt() {
        api.stop(0)
        assertEquals(Result.retry(), attempt("https://naver.me/x1", SharePlaceWorker.KIND_NAVER, runAttemptCount = 0))
        assertEquals(Result.retry(), attempt("https://naver.me/x1", SharePlaceWorker.KIND_NAVER, runAttemptCount = 1))
        assertNull(ShadowToast.getLatestToast())
        assertEquals(Result.failure(), attempt("https://naver.me/x1", SharePlaceWorker.KIND_NAVER, runAttemptCount = 2))
        assertEquals("장소를 담지 못했어요. 네트워크를 확인해 주세요", ShadowToast.getTextOfLatestToast())
    }
}
