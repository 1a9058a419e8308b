/*
 * Sends text shared from another app to the web API as a WorkManager job and reports the result
 * with a toast. The companion's enqueue packs the text, cookie, kind and base URL into input data,
 * and the worker reads them back as fields when it is constructed. doWork runs post on the IO
 * dispatcher, and post turns the HTTP exchange into an Outcome. doWork then maps each Outcome to
 * success, failure or retry. getForegroundInfo supplies the notification WorkManager needs when
 * this expedited job runs as a foreground service.
 */
package kr.cydera.soy.share

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.cydera.soy.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * 다른 앱에서 공유된 네이버 장소/인스타그램 링크를 기억조각 웹 API
 * (`POST /api/date-places`, `POST /api/popup-ingests`)에 전달한다.
 *
 * 성공/실패 모두 토스트로 남긴다. 네이버 공유가 성공하면 서버가 응답한 장소명을 그대로 보여준다.
 */
class SharePlaceWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

  /**
   * Missing keys become empty strings, so doWork can reject them with one blank check.
   */
  private val text: String = params.inputData.getString(KEY_TEXT).orEmpty()
  private val cookie: String = params.inputData.getString(KEY_COOKIE).orEmpty()
  private val kind: String = params.inputData.getString(KEY_KIND) ?: KIND_NAVER
  private val appBaseUrl: String =
    params.inputData.getString(KEY_APP_BASE_URL).orEmpty().trimEnd('/')

  override suspend fun doWork(): Result {
    // Bad input fails at once, with no request, no retry and no toast.
    if (text.isBlank() || appBaseUrl.isBlank()) {
      return Result.failure()
    }
    return when (val outcome = withContext(Dispatchers.IO) { post() }) {
      is Outcome.Success -> {
        // The Instagram message ignores outcome.name, because the popup endpoint's response name
        // is not used.
        val message = if (kind == KIND_INSTAGRAM) {
          "팝업 정보를 가져오는 중이에요… 다 되면 알려드릴게요 ✨"
        } else {
          "'${outcome.name}' 데이트 장소에 담았어요 📍"
        }
        toast(message)
        Result.success()
      }
      is Outcome.ClientError -> {
        // 401/4xx는 재시도하지 않는다.
        toast(outcome.message)
        Result.failure()
      }
      Outcome.NetworkError -> {
        // runAttemptCount starts at 0. With MAX_RUN_ATTEMPTS = 3, runs 0 and 1 retry, and run 2
        // gives up with a toast.
        if (runAttemptCount < MAX_RUN_ATTEMPTS - 1) {
          Result.retry()
        } else {
          toast("장소를 담지 못했어요. 네트워크를 확인해 주세요")
          Result.failure()
        }
      }
    }
  }

  /**
   * `POST /api/date-places`(네이버 공유)/`POST /api/popup-ingests`(인스타그램 공유) body:
   * `{"text": "<공유된 본문>"}` 또는 `{"url": "<공유된 본문>"}`.
   * 성공 응답의 `place.name`을 장소명으로 쓰고, 없으면 "장소"로 대신한다.
   * 401은 로그인 안내, 그 밖의 4xx는 서버의 `error` 메시지, 나머지는 네트워크 오류로 본다.
   */
  private fun post(): Outcome {
    // The connection is declared outside try so that finally can disconnect it even when a later
    // step throws.
    var openedConnection: HttpURLConnection? = null
    return try {
      val path = if (kind == KIND_INSTAGRAM) "/api/popup-ingests" else "/api/date-places"
      val field = if (kind == KIND_INSTAGRAM) "url" else "text"
      val url = URL("$appBaseUrl$path")
      val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        useCaches = false
        connectTimeout = CONNECT_TIMEOUT_MILLIS
        readTimeout = READ_TIMEOUT_MILLIS
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("User-Agent", "SoyAndroid")
        if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
      }
      openedConnection = connection
      // use closes the request body before responseCode is read.
      connection.outputStream.use { stream ->
        val body = JSONObject().put(field, text).toString()
        stream.write(body.toByteArray(Charsets.UTF_8))
      }
      // Reading responseCode completes the exchange. Timeouts and I/O errors thrown here fall to
      // the catch below.
      val responseCode = connection.responseCode
      when {
        responseCode in 200..299 -> {
          val body = connection.inputStream.use { it.readBytes().decodeToString() }
          // A missing "place" object, or malformed JSON caught by runCatching, ends up as blank
          // and gets the default name.
          val name = runCatching { JSONObject(body).optJSONObject("place")?.optString("name") }
            .getOrNull()
            .orEmpty()
            .ifBlank { "장소" }
          Outcome.Success(name)
        }

        responseCode == 401 -> Outcome.ClientError("기억조각에 먼저 로그인해 주세요")
        responseCode in 400..499 -> {
          val errorBody = runCatching {
            // errorStream may be null, which orEmpty turns into "".
            connection.errorStream?.use { it.readBytes().decodeToString() }
          }.getOrNull().orEmpty()
          // JSONObject("") throws, so an empty error body also gets the default message.
          val message = runCatching { JSONObject(errorBody).optString("error") }
            .getOrNull()
            .orEmpty()
            .ifBlank { "장소를 담지 못했어요" }
          Outcome.ClientError(message)
        }

        else -> Outcome.NetworkError
      }
    } catch (e: Exception) {
      // A malformed URL, a refused connection or a timeout lands here, and like 5xx or 3xx
      // responses it counts as retryable.
      Outcome.NetworkError
    } finally {
      openedConnection?.disconnect()
    }
  }

  /**
   * Success and ClientError carry text for the toast. NetworkError carries nothing and is the only
   * retryable case.
   */
  private sealed class Outcome {
    data class Success(val name: String) : Outcome()
    data class ClientError(val message: String) : Outcome()
    object NetworkError : Outcome()
  }

  private suspend fun toast(message: String) {
    // Toast needs a thread with a Looper, so it is shown on the main dispatcher instead of the
    // worker's thread.
    withContext(Dispatchers.Main) {
      Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }
  }

  override suspend fun getForegroundInfo(): ForegroundInfo {
    val notificationManager =
      applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists with the same ID leaves it in place, so calling this
    // on every run is harmless.
    notificationManager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        applicationContext.getString(R.string.share_place_label),
        NotificationManager.IMPORTANCE_LOW
      )
    )
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(applicationContext.getString(R.string.share_place_label))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
    // The data-sync service type argument only exists from Android Q, so older versions use the
    // two-argument constructor.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(NOTIFICATION_ID, notification)
    }
  }

  companion object {
    private const val KEY_TEXT = "text"
    private const val KEY_COOKIE = "cookie"
    private const val KEY_KIND = "kind"
    private const val KEY_APP_BASE_URL = "appBaseUrl"
    private const val CHANNEL_ID = "soy_share_place"
    private const val NOTIFICATION_ID = 250_802
    private const val MAX_RUN_ATTEMPTS = 3
    private const val CONNECT_TIMEOUT_MILLIS = 15_000
    private const val READ_TIMEOUT_MILLIS = 60_000

    /** 공유 원천 종류. */
    const val KIND_NAVER = "naver"
    const val KIND_INSTAGRAM = "instagram"

    /** 재시작 후에도 유지되는 전송 작업을 enqueue한다. */
    fun enqueue(
      context: Context,
      text: String,
      cookie: String,
      appBaseUrl: String,
      kind: String = KIND_NAVER,
    ) {
      // If the app has no expedited quota left, the request runs as ordinary work. It also waits
      // for a connected network.
      val request = OneTimeWorkRequestBuilder<SharePlaceWorker>()
        .setInputData(
          workDataOf(
            KEY_TEXT to text,
            KEY_COOKIE to cookie,
            KEY_KIND to kind,
            KEY_APP_BASE_URL to appBaseUrl,
          )
        )
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        )
        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        .build()
      // Work is not enqueued as unique, so sharing the same text twice enqueues two independent
      // requests.
      WorkManager.getInstance(context).enqueue(request)
    }
  }
}
