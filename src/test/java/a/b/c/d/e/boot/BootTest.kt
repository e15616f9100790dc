/*
 * Tests the boot utilities under Robolectric against the stub RePlugin, an in-memory cache binder
 * and a scripted dev-tool provider, with a MockWebServer serving the mirror. Before each test,
 * host() gives RePlugin a context, registers the binder and points the mirror root key at the
 * server, so the cache and the plist workers reach only these. The plist tests queue responses and
 * read the worker's callbacks back through answers(). The other tests call the cache, time,
 * dev-mode, URL and codec helpers directly and check what they return.
 */
package a.b.c.d.e.boot

import a.b.c.d.e.boot.utils.*
import a.b.c.d.e.boot.worker.checkPlistWorker
import a.b.c.d.e.boot.worker.checkVerWorker
import a.b.c.d.e.boot.worker.tryCount
import a.b.c.d.e.cache.CacheBinder
import a.b.c.d.e.dev.tool.ConfigProvider
import android.database.Cursor
import android.net.Uri
import com.qihoo360.replugin.RePlugin
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BootTest {
    // One mirror for the sandbox: HTTP_OSS and maxCount are read once per process.
    companion object {
        /**
         * Started when the class loads and never shut down, so every test shares the server and
         * its request count; the tests compare counts from before and after, never absolute
         * values.
         */
        val mirror = MockWebServer().apply { start() }
        val root = mirror.url("/").toString()
    }

    @Before
    fun host() {
        RePlugin.pluginContext = RuntimeEnvironment.getApplication()
        RePlugin.binders["a.b.c.d.e.cache:ICache"] = CacheBinder()
        // This is set before any test reads HTTP_OSS, which is why that list holds only this root.
        setCacheValue("oss-json-root-https", root)
    }

    /**
     * Keeps every cursor it hands out so a test can check that the caller closed it; the !! fails
     * on a query for any path other than /config, because that query gets null.
     */
    class DevTool : ConfigProvider() {
        val cursors = mutableListOf<Cursor>()
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            super.query(u, p, s, a, o).also { cursors.add(it!!) }
    }

    /**
     * The rows go in right after setup, so they are in place before the code under test queries
     * the provider.
     */
    private fun devTool(vararg rows: Pair<String, String>) =
        Robolectric.setupContentProvider(DevTool::class.java, "a.b.c.d.e.dev.tool").also { it.rows.putAll(rows) }

    /**
     * Queues the bodies on the mirror, starts one plist check and collects its callbacks in order
     * until the first one with status 0, which ends a check; the earlier callbacks are retry
     * notices with status 1.
     */
    private fun answers(vararg bodies: MockResponse): List<Pair<Int, String>> {
        bodies.forEach(mirror::enqueue)
        val queue = LinkedBlockingQueue<Pair<Int, String>>()
        checkPlistWorker { status, msg -> queue.put(status to msg) }
        val got = mutableListOf<Pair<Int, String>>()
        // Each wait lasts at most 10 seconds; a missing answer becomes a NullPointerException
        // through !!, so the test fails instead of hanging.
        do got += queue.poll(10, SECONDS)!! while (got.last().first != 0)
        return got
    }

    private fun plist(body: String) = MockResponse().setBody(body)

    @Test
    fun plistIsFetchedStoredAndThenFresh() {
        val before = mirror.requestCount
        assertEquals(listOf(0 to "获取成功"), answers(plist("""{"msg":0,"data":"h1;h2"}""")))
        assertEquals("/galrilor/androidres/plugin/bootPlistConfig.json", mirror.takeRequest().path)
        assertEquals("h1;h2", getCacheValue("plugin-check-plist-urls"))
        // Nothing is queued now: the stored list is still fresh, so the check answers from the
        // cache and the server sees only one request in total.
        assertEquals(listOf(0 to "获取成功"), answers())
        assertEquals(before + 1, mirror.requestCount)
    }

    @Test
    fun plistRetriesNon2xxThenStoresFallback() {
        // tryCount is shared state that carries over from earlier checks; resetting it makes three
        // 500s give two retries and then the failure.
        tryCount = 0
        val error = MockResponse().setResponseCode(500)
        assertEquals(
            listOf(1 to "重试(1)请求中...", 1 to "重试(2)请求中...", 0 to "404.1,请求失败"),
            answers(error, error, error)
        )
        assertTrue(getCacheValue("plugin-check-plist-urls").startsWith("mirror1.example;"))
    }

    @Test
    fun plistWithOtherMsgStoresFallbackAtOnce() {
        // A msg other than 0 is not retried: there is one answer, and the default list is stored
        // at once.
        assertEquals(listOf(0 to "404.1.2,请求取消"), answers(plist("""{"msg":2,"data":"h1"}""")))
        assertTrue(getCacheValue("plugin-check-plist-urls").startsWith("mirror1.example;"))
    }

    @Test
    fun verAnswersOnlyWhileFresh() {
        val got = mutableListOf<Pair<Int, String>>()
        checkVerWorker { status, msg -> got += status to msg }
        // There is no callback at all while plist-ver has no fresh time.
        assertTrue(got.isEmpty())
        setCurrTimeCache("plist-ver")
        checkVerWorker { status, msg -> got += status to msg }
        assertEquals(listOf(0 to "请求成功"), got)
    }

    @Test
    fun cacheGoesThroughBinderAndRemovesByName() {
        setCacheValue("m-a1", "1")
        setCacheValue("m-b2", "2")
        // Prefix m- with name a removes m-a1 only, and m-b2 survives.
        removeCacheValue("m-", "a")
        assertEquals("none", getCacheValue("m-a1", "none"))
        assertEquals("2", getCacheValue("m-b2"))
    }

    @Test
    fun cacheFallsBackToFileWithoutBinder() {
        setCacheValue("k", "v")
        // With no binder, the value set earlier must still be found, so setting it also reached
        // the file fallback.
        RePlugin.binders.clear()
        assertEquals("v", getCacheValue("k"))
        setCacheValue("k2", "v2")
        assertEquals("v2", getCacheValue("k2"))
        assertEquals("d", getCacheValue("missing", "d"))
    }

    @Test
    fun devModeAndLogFollowTheDevTool() {
        assertFalse(Pu_isDev())
        // There is no dev-tool provider yet, so nothing is logged.
        printLog("hidden")
        devTool("plugin_update_dev" to "false", "check_log_show" to "true")
        assertFalse(Pu_isDev())
        printLog("shown")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("CheckBoot(1.0.6)").map { it.msg })
        val tool = devTool("plugin_update_dev" to "true")
        assertTrue(Pu_isDev())
        // Pu_isDev queried the newest provider once and closed the cursor it got.
        assertTrue(tool.cursors.single().isClosed)
    }

    @Test
    fun cacheTimeIsDirtyUntilSetOrInDevMode() {
        assertTrue(cacheTimeDirty("t", Cache_Time))
        setCurrTimeCache("t")
        assertFalse(cacheTimeDirty("t", Cache_Time))
        // A window of 0 makes even a time that was just set dirty.
        assertTrue(cacheTimeDirty("t", 0))
        devTool("plugin_update_dev" to "true")
        // Dev mode makes every time dirty, fresh or not.
        assertTrue(cacheTimeDirty("t", Cache_Time))
    }

    @Test
    fun mirrorsComeFromTheCacheOrDefaults() {
        assertEquals(listOf(root), HTTP_OSS)
        assertEquals(root, getOSSUrl(0))
        // getOSSAndUrl picks an entry from HTTP_OSS_2, and that list is also cached with its
        // entries joined by ;.
        assertTrue(getOSSAndUrl() in HTTP_OSS_2)
        assertEquals(HTTP_OSS_2.joinToString(";"), getCacheValue("oss-json-root-https2"))
    }

    @Test
    fun urlListsSplitAndAddScheme() {
        val urls = ArrayList<String>()
        "a.com;https://b.com".w2(urls)
        assertEquals(listOf("http://a.com", "https://b.com"), urls)
        urls.clear()
        "a.com;b.com".w2(urls, false)
        assertEquals(listOf("a.com", "b.com"), urls)
    }

    @Test
    fun codecsShiftChars() {
        assertEquals("bcd", "abc".encode2(1))
        val pass = "key"
        // Builds decode's input: each char code, plus (k+1) times each key char code, mod 256,
        // written as two hex digits. 'H' is 72: 72+107=179, then 179+202=381→125, then
        // 125+363=488→232, which gives e8. 'i' gives 09, so decode must turn e809 back into Hi.
        val hex = "Hi".map { c -> pass.indices.fold(c.code) { n, k -> (n + (k + 1) * pass[k].code) % 256 } }
            .joinToString("") { "%02x".format(it) }
        assertEquals("Hi", hex.decode(pass))
    }
}
