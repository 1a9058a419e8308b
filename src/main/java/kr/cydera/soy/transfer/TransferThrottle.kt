/*
 * Paces a transfer to a fixed byte rate by sleeping after each chunk. It sleeps until the time
 * elapsed since construction matches the time the bytes counted so far should have taken.
 */
package kr.cydera.soy.transfer

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class TransferThrottle(private val bytesPerSecond: Long) {
    private val startedAt = System.nanoTime()
    private var transferredBytes = 0L

    fun afterBytes(byteCount: Int) {
        // A rate of zero or less turns throttling off, and empty chunks are not counted.
        if (bytesPerSecond <= 0L || byteCount <= 0) return
        transferredBytes += byteCount
        // For example, 3,000,000 bytes at 1,000,000 B/s should take 3 s; if 2.4 s have passed, it
        // sleeps 0.6 s.
        val expectedNanos = transferredBytes * NANOS_PER_SECOND / bytesPerSecond
        val sleepNanos = expectedNanos - (System.nanoTime() - startedAt)
        if (sleepNanos <= 0L) return
        try {
            TimeUnit.NANOSECONDS.sleep(sleepNanos)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag before turning the interruption into a cancellation for
            // the caller.
            Thread.currentThread().interrupt()
            throw CancellationException("전송 속도 제한 대기 중 중단되었습니다.")
        }
    }

    companion object {
        private const val NANOS_PER_SECOND = 1_000_000_000L
    }
}
