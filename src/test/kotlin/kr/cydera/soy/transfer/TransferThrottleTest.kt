package kr.cydera.soy.transfer

import java.util.concurrent.CancellationException
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransferThrottleTest {
    @Test
    fun zeroRateDoesNotPace() {
        val started = System.nanoTime()
        TransferThrottle(0).afterBytes(Int.MAX_VALUE)
        assertTrue(System.nanoTime() - started < 5_000_000_000)
    }

    @Test
    fun bytesArePacedToTheAverageRate() {
        val throttle = TransferThrottle(1_000_000)
        val started = System.nanoTime()
        throttle.afterBytes(200_000)
        throttle.afterBytes(100_000)
        assertTrue(System.nanoTime() - started >= 300_000_000)
    }

    @Test
    fun interruptWhileWaitingCancelsAndKeepsTheFlag() {
        Thread.currentThread().interrupt()
        assertThrows(CancellationException::class.java) { TransferThrottle(1).afterBytes(1_000) }
        assertTrue(Thread.interrupted())
    }
}
