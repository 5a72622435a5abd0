/*
 * Tests PluginDownloadGate through its callbacks. Each grant or timeout is put into a queue as
 * text, and next waits up to the given time for the next one, so assertNull(next(ms)) checks that
 * nothing came within that time. Every init sets whitelist "w" and blacklist "b".
 */
package com.belnevio.read.download

import android.os.Looper
import com.belnevio.read.plugin.common.PluginDownloadGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class PluginDownloadGateTest {
    private val events = LinkedBlockingQueue<String>()

    private fun request(pkg: String) = PluginDownloadGate.requestConfiguredDownload(pkg, 1, object : PluginDownloadGate.Callback {
        override fun onGranted() = events.put("go $pkg")
        override fun onTimeout() = events.put("timeout $pkg")
    })

    private fun next(ms: Long = 2000) = events.poll(ms, MILLISECONDS)

    private fun init(on: Boolean, first: Long, fallback: Long, max: Int = 1, slot: Long = 10_000) =
        PluginDownloadGate.initialize(on, first, fallback, 300, max, slot, listOf("w"), listOf("b"))

    /**
     * The test expects that when the gate is off, "a" is granted at once. When it is on,
     * whitelisted "w" is granted at once, while blacklisted "b" waits more than 150 ms before it
     * is granted and "a" waits at least 300 ms.
     */
    @Test fun disabledWhitelistAndBlacklist() {
        init(false, 10_000, 10_000)
        request("a")
        assertEquals("go a", next())
        init(true, 10_000, 10_000)
        request("b")
        request("w")
        assertEquals("go w", next())
        assertNull(next(150))
        assertEquals("go b", next())
        request("a")
        assertNull(next(300))
    }

    /**
     * With a first-content delay of 200, the grant waits; idling the main looper (the first show)
     * is still followed by more than 100 ms before "go a". With a fallback of 200 and no idle, the
     * grant comes after the fallback.
     */
    @Test fun opensAfterFirstContentOrFallback() {
        init(true, 200, 10_000)
        request("a")
        assertNull(next(300))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(next(100))
        assertEquals("go a", next())
        init(true, 10_000, 200)
        request("a")
        assertNull(next(100))
        assertEquals("go a", next())
    }

    /**
     * With two slots, "a" and "c" are granted while "d" waits. Releasing "a" grants "d". "e" then
     * waits until "c"'s 400 ms slot times out, and only then is "e" granted.
     */
    @Test fun slotsFreedByReleaseOrTimeout() {
        init(true, 10_000, 0, max = 2, slot = 400)
        request("a")
        request("c")
        request("d")
        assertEquals(setOf("go a", "go c"), setOf(next(), next()))
        assertNull(next(100))
        PluginDownloadGate.release("a", 1)
        assertEquals("go d", next())
        request("e")
        assertNull(next(100))
        assertEquals("timeout c", next())
        assertEquals("go e", next())
    }
}
