/*
 * Keeps the latest progress JSON for each job id in memory and merges it into a status object when
 * that status is read. put and remove keep the map current, and a blank id is ignored by both.
 * overlay walks the status's jobs array and, for each running job that has a cached snapshot,
 * replaces its progress and files. When that job is the active one, overlay also copies the
 * snapshot to the top-level progress field.
 */
package kr.cydera.soy.transfer

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

internal object LiveProgressCache {
    /**
     * Values are kept as serialized strings, so each read parses a new JSONObject and later edits
     * to a returned object never reach the cache.
     */
    private val progressByJobId = ConcurrentHashMap<String, String>()

    fun put(jobId: String, progress: JSONObject) {
        if (jobId.isBlank()) return
        progressByJobId[jobId] = progress.toString()
    }

    fun remove(jobId: String) {
        if (jobId.isBlank()) return
        progressByJobId.remove(jobId)
    }

    private fun get(jobId: String): JSONObject? = progressByJobId[jobId]?.let {
        // A stored string that fails to parse yields null, and overlay then leaves that job as it
        // is.
        runCatching { JSONObject(it) }.getOrNull()
    }

    @Throws(JSONException::class)
    fun overlay(status: JSONObject): JSONObject {
        // The status is changed in place and also returned; if it has no jobs array it comes back
        // unchanged.
        val jobs = status.optJSONArray("jobs") ?: return status
        val activeJobId = status.optString("activeJobId")
        for (i in 0 until jobs.length()) {
            val job = jobs.optJSONObject(i) ?: continue
            if (job.optString("status") != "running") continue
            val live = get(job.optString("jobId")) ?: continue
            job.put("progress", live)
            live.optJSONArray("files")?.let { job.put("files", it) }
            // The top-level copy is parsed separately, so the status's progress and the job's
            // progress are two distinct objects.
            if (job.optString("jobId") == activeJobId) status.put("progress", JSONObject(live.toString()))
        }
        return status
    }
}
