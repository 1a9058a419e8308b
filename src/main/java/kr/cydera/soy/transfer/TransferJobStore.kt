/*
 * Keeps a queue of transfer jobs of one kind in a JSON array file and reloads the whole file on
 * every call, so the file is the only state. Each public method takes the lock shared by all
 * stores on the same path, loads and prunes the jobs, changes them in memory, writes the full list
 * back and returns a detached copy. Jobs move from queued to running and then to completed, failed
 * or canceled. Retry appends a new queued job. Completed and canceled jobs drop out about a day
 * after they finish.
 */
package kr.cydera.soy.transfer

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes a small queue of background transfer jobs to a JSON file.
 */
class TransferJobStore(
    private val file: File,
    private val kind: String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Deduplicates by batch: if a queued or running job of this kind has the same batchId, that
    // job is returned and nothing is added. A missing batchId reads as an empty string, so such
    // inputs match one another. The file is still saved so that pruning is written to disk.
    fun enqueue(input: JSONObject): JSONObject = synchronized(fileLock) {
        val jobs = loadPrunedJobs()
        val batchId = input.optString("batchId")
        val existing = jobs.firstOrNull { job ->
            job.optString("kind") == kind &&
                job.optString("batchId") == batchId &&
                (job.optString("status") == STATUS_QUEUED || job.optString("status") == STATUS_RUNNING)
        }
        if (existing != null) {
            saveJobs(jobs)
            return copy(existing)
        }

        val normalized = normalizedNewJob(input)
        jobs += normalized
        saveJobs(jobs)
        copy(normalized)
    }

    // Marks every running job of this kind as failed with the given message. Jobs of other kinds
    // sharing the file are left alone.
    fun markStaleRunningAsFailed(message: String) = synchronized(fileLock) {
        val jobs = loadJobs()
        var changed = false
        jobs.forEach { job ->
            if (job.optString("kind") == kind && job.optString("status") == STATUS_RUNNING) {
                job.put("status", STATUS_FAILED)
                job.put("completedAt", nowIso())
                job.put("error", message)
                changed = true
            }
        }
        // Pruning runs after the status changes, on the unpruned list from loadJobs. The write is
        // skipped when no job changed and none was pruned.
        val pruned = pruneJobs(jobs)
        if (changed || pruned.size != jobs.size) saveJobs(pruned)
    }

    // Lets only one job run at a time. Any running job in the file blocks a new start, whatever
    // its kind. Otherwise the earliest queued job in file order starts, and the pruned list is
    // saved in every case.
    fun markNextQueuedRunning(): JSONObject? = synchronized(fileLock) {
        val jobs = loadPrunedJobs()
        if (jobs.any { it.optString("status") == STATUS_RUNNING }) {
            saveJobs(jobs)
            return null
        }

        // The run block saves pruned state before returning null, so the pruning is not lost.
        val next = jobs.firstOrNull { it.optString("status") == STATUS_QUEUED } ?: run {
            saveJobs(jobs)
            return null
        }
        next.put("status", STATUS_RUNNING)
        next.put("startedAt", nowIso())
        saveJobs(jobs)
        copy(next)
    }

    /**
     * Marks the given job as running, returning null if the job is missing, completed or canceled.
     */
    fun markRunningById(jobId: String): JSONObject? = synchronized(fileLock) {
        // Failed and queued jobs may restart here. startedAt keeps its first value and any earlier
        // error is cleared.
        val jobs = loadPrunedJobs()
        val job = jobs.firstOrNull { it.optString("jobId") == jobId } ?: run {
            saveJobs(jobs)
            return null
        }
        val status = job.optString("status")
        if (status == STATUS_COMPLETED || status == STATUS_CANCELED) {
            saveJobs(jobs)
            return null
        }
        job.put("status", STATUS_RUNNING)
        // A blank or missing startedAt is filled in, so the time of the first start survives
        // restarts.
        if (job.optString("startedAt").isBlank()) job.put("startedAt", nowIso())
        job.remove("error")
        saveJobs(jobs)
        copy(job)
    }

    // Progress sent after a job has finished is ignored. updateJob still saves and returns the
    // unchanged job in that case. Any other status, including queued, becomes running.
    fun updateProgress(jobId: String, progress: JSONObject): JSONObject? = synchronized(fileLock) {
        updateJob(jobId) { job ->
            val status = job.optString("status")
            if (status == STATUS_COMPLETED || status == STATUS_FAILED || status == STATUS_CANCELED) return@updateJob
            job.put("status", STATUS_RUNNING)
            job.put("progress", copy(progress))
        }
    }

    /**
     * Replaces the job's file list together with its file and byte totals.
     */
    fun updateFiles(jobId: String, files: JSONArray, totalBytes: Long): JSONObject? = synchronized(fileLock) {
        updateJob(jobId) { job ->
            job.put("files", copy(files))
            job.put("totalFiles", files.length())
            job.put("totalBytes", totalBytes)
        }
    }

    // Completes a job from any status and clears its error. Progress is replaced only when given,
    // so null keeps the last reported value.
    fun complete(jobId: String, progress: JSONObject? = null): JSONObject? = synchronized(fileLock) {
        updateJob(jobId) { job ->
            job.put("status", STATUS_COMPLETED)
            job.put("completedAt", nowIso())
            job.remove("error")
            if (progress != null) job.put("progress", copy(progress))
        }
    }

    // Sets completedAt as well, but failed jobs are never pruned, because pruneJobs only drops
    // completed and canceled ones.
    fun fail(jobId: String, message: String): JSONObject? = synchronized(fileLock) {
        updateJob(jobId) { job ->
            job.put("status", STATUS_FAILED)
            job.put("completedAt", nowIso())
            job.put("error", message)
        }
    }

    // Without an id, the first running job is targeted. A target that has already finished is
    // returned unchanged and nothing is saved.
    fun cancel(jobId: String? = null): JSONObject? = synchronized(fileLock) {
        val jobs = loadPrunedJobs()
        val target = when {
            jobId.isNullOrBlank() -> jobs.firstOrNull { it.optString("status") == STATUS_RUNNING }
            else -> jobs.firstOrNull { it.optString("jobId") == jobId }
        } ?: return null
        if (target.optString("status") == STATUS_QUEUED || target.optString("status") == STATUS_RUNNING) {
            target.put("status", STATUS_CANCELED)
            target.put("completedAt", nowIso())
            target.remove("error")
            saveJobs(jobs)
        }
        copy(target)
    }

    // Works from any status. The copy keeps kind, batchId, files and totals but gets a fresh id
    // and timestamps, and is appended after all existing jobs in the queue.
    fun retry(jobId: String): JSONObject? = synchronized(fileLock) {
        val jobs = loadPrunedJobs()
        val original = jobs.firstOrNull { it.optString("jobId") == jobId } ?: return null
        val retry = copy(original)
        retry.put("jobId", UUID.randomUUID().toString())
        retry.put("status", STATUS_QUEUED)
        retry.put("createdAt", nowIso())
        retry.put("retryOf", original.optString("jobId"))
        retry.remove("startedAt")
        retry.remove("completedAt")
        retry.remove("error")
        retry.remove("progress")
        jobs += retry
        saveJobs(jobs)
        copy(retry)
    }

    // Null arguments leave a field untouched. A blank description deletes the key, while a blank
    // title is stored as given.
    fun updateUploadText(jobId: String, title: String?, description: String?): JSONObject? = synchronized(fileLock) {
        updateJob(jobId) { job ->
            if (title != null) job.put("title", title)
            if (description != null) {
                if (description.isBlank()) job.remove("description") else job.put("description", description)
            }
        }
    }

    // Saves even when no job has the id, which still writes any pruning.
    fun clear(jobId: String) = synchronized(fileLock) {
        val jobs = loadPrunedJobs().filter { it.optString("jobId") != jobId }
        saveJobs(jobs)
    }

    fun clearCompleted() = synchronized(fileLock) {
        val jobs = loadPrunedJobs().filterNot {
            it.optString("status") == STATUS_COMPLETED || it.optString("status") == STATUS_CANCELED
        }
        saveJobs(jobs)
    }

    fun allJobs(): List<JSONObject> = synchronized(fileLock) {
        loadPrunedJobs().map { copy(it) }
    }

    // Snapshot for callers. activeJobId and progress come from the first running job. active is
    // also true while jobs are only queued.
    fun status(): JSONObject = synchronized(fileLock) {
        val jobs = loadPrunedJobs()
        val running = jobs.firstOrNull { it.optString("status") == STATUS_RUNNING }
        val active = jobs.any { it.optString("status") == STATUS_RUNNING || it.optString("status") == STATUS_QUEUED }
        JSONObject()
            .put("active", active)
            .put("jobs", JSONArray(jobs.map { copy(it) }))
            .apply {
                if (running != null) {
                    put("activeJobId", running.optString("jobId"))
                    running.optJSONObject("progress")?.let { put("progress", copy(it)) }
                }
            }
    }

    // Counts queued jobs of every kind in the file, optionally skipping one id.
    fun queuedCount(excludingJobId: String? = null): Int = synchronized(fileLock) {
        loadPrunedJobs().count {
            it.optString("status") == STATUS_QUEUED &&
                (excludingJobId == null || it.optString("jobId") != excludingJobId)
        }
    }

    // Shared load, mutate, save path. Callers must already hold fileLock, and an unknown id
    // returns null without writing.
    private fun updateJob(jobId: String, mutator: (JSONObject) -> Unit): JSONObject? {
        val jobs = loadPrunedJobs()
        val job = jobs.firstOrNull { it.optString("jobId") == jobId } ?: return null
        mutator(job)
        saveJobs(jobs)
        return copy(job)
    }

    // Builds a stored job from caller input. Status, kind and a fresh timing state are forced,
    // while given jobId, createdAt, title and totals are kept.
    private fun normalizedNewJob(input: JSONObject): JSONObject {
        val files = input.optJSONArray("files") ?: JSONArray()
        val derivedTotalFiles = input.optInt("totalFiles", files.length())
        // The default counts negative sizes as zero. For example, sizes 100, -5 and 200 with no
        // totalBytes give 300, while an explicit totalBytes is taken as is.
        val derivedTotalBytes = input.optLong("totalBytes", (0 until files.length()).sumOf {
            files.getJSONObject(it).optLong("sizeBytes", 0L).coerceAtLeast(0L)
        })
        return copy(input).apply {
            put("jobId", input.optString("jobId").ifBlank { UUID.randomUUID().toString() })
            put("kind", kind)
            put("status", STATUS_QUEUED)
            put("createdAt", input.optString("createdAt").ifBlank { nowIso() })
            // A blank or missing title becomes a fixed default title.
            put("title", input.optString("title").ifBlank { "새 기억조각" })
            put("files", files)
            put("totalFiles", derivedTotalFiles)
            put("totalBytes", derivedTotalBytes)
            remove("startedAt")
            remove("completedAt")
            remove("error")
            remove("progress")
        }
    }

    private fun loadPrunedJobs(): MutableList<JSONObject> = pruneJobs(loadJobs())

    private fun loadJobs(): MutableList<JSONObject> {
        if (!file.exists()) return mutableListOf()
        // A missing, unreadable or non-array file yields an empty list, so the next save replaces
        // its contents.
        return try {
            val array = JSONArray(file.readText())
            MutableList(array.length()) { index -> copy(array.getJSONObject(index)) }
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    // Drops completed or canceled jobs older than RETENTION_MILLIS; jobs without a parseable completedAt stay.
    private fun pruneJobs(jobs: List<JSONObject>): MutableList<JSONObject> {
        val now = nowMillis()
        return jobs.filterTo(mutableListOf()) { job ->
            val status = job.optString("status")
            if (status != STATUS_COMPLETED && status != STATUS_CANCELED) return@filterTo true
            val completedAtMillis = job.optString("completedAt").parseIsoMillis() ?: return@filterTo true
            // Keeps jobs finished less than 24 hours ago. With now at 90,000,000 ms, a job
            // completed at 0 is 90,000,000 ms old, which exceeds 86,400,000, so it is dropped.
            now - completedAtMillis < RETENTION_MILLIS
        }
    }

    // Rewrites the entire file each time, creating parent directories first.
    private fun saveJobs(jobs: List<JSONObject>) {
        file.parentFile?.mkdirs()
        file.writeText(JSONArray(jobs.map { copy(it) }).toString())
    }

    // Produces ISO-8601 UTC text such as 1970-01-01T00:00:00Z, which parseIsoMillis reads back for
    // pruning.
    private fun nowIso(): String = Instant.ofEpochMilli(nowMillis()).toString()

    private fun String.parseIsoMillis(): Long? = try {
        Instant.parse(this).toEpochMilli()
    } catch (_: Throwable) {
        null
    }

    companion object {
        const val KIND_UPLOAD = "upload"
        const val KIND_DOWNLOAD = "download"
        const val STATUS_QUEUED = "queued"
        const val STATUS_RUNNING = "running"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_FAILED = "failed"
        const val STATUS_CANCELED = "canceled"
        /**
         * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val RETENTION_MILLIS = 24 * 60 * 60 * 1000L

        /**
         * Deep copy by serializing and reparsing, so returned objects share nothing with the list
         * that gets saved.
         */
        fun copy(job: JSONObject): JSONObject = JSONObject(job.toString())

        fun copy(jobs: JSONArray): JSONArray = JSONArray(jobs.toString())

        /**
         * One lock per absolute file path, shared by every [TransferJobStore] instance using that
         * file, so one instance's load→save cannot overwrite another instance's changes.
         */
        private val locks = mutableMapOf<String, Any>()

        /**
         * Two stores built with different File objects for the same absolute path get the same
         * lock object.
         */
        private fun lockFor(file: File): Any =
            synchronized(locks) { locks.getOrPut(file.absolutePath) { Any() } }
    }

    // Initialized in the constructor, before any method can run, so every method synchronizes on
    // the per-path lock.
    private val fileLock = lockFor(file)
}
