/*
 * Checks executePluginRequest against a local HTTP server in three cases. With no device id
 * stored, it returns null and sends nothing. Once the "applog" preferences hold a device id, it
 * sends the body gzipped, adds host_abi to the query and returns the response text. After the
 * server stops, it returns null again.
 */
package com.belnevio.read.download

import android.os.Build
import com.belnevio.read.base.plugin.MiraPluginInitServiceImpl.Companion.executePluginRequest
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class PluginRequestTest {
    @Test fun postsGzipWithHostAbiOnlyWithDeviceId() {
        val got = ArrayList<String>()
        // Port 0 lets the system pick any free port, which is read back from server.address to
        // build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            // Records the query and the unzipped body together, so one string shows that the
            // request carried both.
            got += it.requestURI.query + " " + GZIPInputStream(it.requestBody).reader().readText()
            it.sendResponseHeaders(200, 2)
            it.responseBody.write("ok".toByteArray())
            it.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/list?a=1"
        assertNull(executePluginRequest(100, url, "hi".toByteArray(), "text/plain"))
        assertEquals(emptyList<String>(), got)

        RuntimeEnvironment.getApplication().getSharedPreferences("applog", 0).edit().putString("device_id", "7").commit()
        assertEquals("ok", executePluginRequest(100, url, "hi".toByteArray(), "text/plain"))
        assertEquals(listOf("a=1&host_abi=${Build.SUPPORTED_ABIS[0]} hi"), got)

        server.stop(0)
        assertNull(executePluginRequest(100, url, "hi".toByteArray(), "text/plain"))
    }
}
