package kr.cydera.soy.transfer

import kr.cydera.soy.transfer.TransferJobStore.Companion.KIND_DOWNLOAD
import kr.cydera.soy.transfer.TransferJobStore.Companion.KIND_UPLOAD
import kr.cydera.soy.transfer.TransferJobStore.Companion.RETENTION_MILLIS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TransferJobStoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var now = 1_700_000_000_000L
    private val file by lazy { folder.root.resolve("transfers/jobs.json") }

    private fun store(kind: String = KIND_UPLOAD) = TransferJobStore(file, kind) { now }
    private fun batch(id: String) = JSONObject().put("batchId", id)
    private val JSONObject.id get() = getString("jobId")
    private val JSONObject.status get() = getString("status")

    @Test
    fun jobRunsFromQueueToCompletionWithLiveProgressLaidOver() {
        val uploads = store()
        val files = JSONArray().put(JSONObject().put("sizeBytes", 100)).put(JSONObject().put("sizeBytes", -5))
        val queued = uploads.enqueue(batch("b1").put("files", files))
        assertEquals(listOf("queued", "100"), listOf(queued.status, queued.getString("totalBytes")))

        val id = uploads.markNextQueuedRunning()!!.id
        uploads.updateFiles(id, JSONArray().put("a.jpg").put("b.jpg").put("c.jpg"), 300)
        uploads.updateProgress(id, JSONObject().put("sentBytes", 10))
        LiveProgressCache.put(id, JSONObject().put("sentBytes", 150).put("files", JSONArray().put("a.jpg")))
        val status = LiveProgressCache.overlay(uploads.status())
        LiveProgressCache.remove(id)
        val job = status.getJSONArray("jobs").getJSONObject(0)
        assertEquals(id, status.getString("activeJobId"))
        assertEquals(150, status.getJSONObject("progress").getInt("sentBytes"))
        assertEquals(150, job.getJSONObject("progress").getInt("sentBytes"))
        assertEquals(listOf("a.jpg", "3", "300"), listOf(job.getJSONArray("files").getString(0),
            job.getString("totalFiles"), job.getString("totalBytes")))

        assertEquals("completed", uploads.complete(id)!!.status)
        assertFalse(uploads.status().getBoolean("active"))
    }

    @Test
    fun sameBatchIsQueuedOncePerKindAndOneJobRunsAtATime() {
        val uploads = store()
        val downloads = store(KIND_DOWNLOAD)
        val first = uploads.enqueue(batch("b1")).id
        assertEquals(first, uploads.enqueue(batch("b1")).id)
        val download = downloads.enqueue(batch("b1")).id
        assertNotEquals(first, download)

        assertEquals(first, uploads.markNextQueuedRunning()!!.id)
        assertEquals(first, uploads.enqueue(batch("b1")).id)
        assertNull(downloads.markNextQueuedRunning())
        assertEquals(listOf(1, 0), listOf(uploads.queuedCount(), uploads.queuedCount(download)))
    }

    @Test
    fun cancelRetryAndRestartFollowTheJobsStatus() {
        val uploads = store()
        assertNull(uploads.cancel())
        val id = uploads.enqueue(batch("b1")).id
        uploads.markNextQueuedRunning()
        val canceled = uploads.cancel()!!
        assertEquals(listOf(id, "canceled"), listOf(canceled.id, canceled.status))
        now += 1_000
        assertEquals(canceled.getString("completedAt"), uploads.cancel(id)!!.getString("completedAt"))
        assertNull(uploads.markRunningById(id))

        val retry = uploads.retry(id)!!
        assertEquals(listOf("queued", id), listOf(retry.status, retry.getString("retryOf")))
        assertNotEquals(id, retry.id)
        assertFalse(retry.has("completedAt"))
        uploads.fail(retry.id, "끊김")
        val resumed = uploads.markRunningById(retry.id)!!
        assertEquals("running", resumed.status)
        assertFalse(resumed.has("error"))
        uploads.complete(retry.id)
        assertNull(uploads.markRunningById(retry.id))
    }

    @Test
    fun blankDescriptionIsRemovedWhileNullLeavesIt() {
        val uploads = store()
        val id = uploads.enqueue(batch("b1").put("description", "첫 여행")).id
        assertEquals("첫 여행", uploads.updateUploadText(id, "제목", null)!!.getString("description"))
        val edited = uploads.updateUploadText(id, " ", " ")!!
        assertEquals(" ", edited.getString("title"))
        assertFalse(edited.has("description"))
    }

    @Test
    fun finishedJobsGoAfterADayAndStaleRunningJobsFailOnlyForTheirKind() {
        val uploads = store()
        val downloads = store(KIND_DOWNLOAD)
        val done = uploads.enqueue(batch("b1")).id
        uploads.markNextQueuedRunning()
        uploads.complete(done)
        val download = downloads.enqueue(batch("b2")).id
        downloads.markNextQueuedRunning()

        now += RETENTION_MILLIS - 1
        assertEquals(2, uploads.allJobs().size)
        now += 1
        assertEquals(listOf(download), uploads.allJobs().map { it.id })

        uploads.markStaleRunningAsFailed("앱이 다시 시작됐어요")
        assertEquals("running", downloads.allJobs().single().status)
        downloads.markStaleRunningAsFailed("앱이 다시 시작됐어요")
        assertEquals("앱이 다시 시작됐어요", downloads.allJobs().single().getString("error"))
    }

    @Test
    fun unreadableFileReadsAsEmpty() {
        file.parentFile.mkdirs()
        file.writeText("{not json")
        assertEquals(emptyList<JSONObject>(), store().allJobs())
    }
}
