/*
 * Runs one plist check against the real mirror named by the mirror system property, with the
 * in-memory cache binder and an empty dev-tool provider set up as a host would set them. It prints
 * every callback and then the host list the check stored.
 */
package a.b.c.d.e.boot

import a.b.c.d.e.boot.utils.getCacheValue
import a.b.c.d.e.boot.utils.setCacheValue
import a.b.c.d.e.boot.worker.checkPlistWorker
import a.b.c.d.e.cache.CacheBinder
import a.b.c.d.e.dev.tool.ConfigProvider
import com.qihoo360.replugin.RePlugin
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The README's example: the host's part under Robolectric, then the plist check against -Dmirror.
@RunWith(RobolectricTestRunner::class)
class PlistExample {
    @Test
    fun run() {
        RePlugin.pluginContext = RuntimeEnvironment.getApplication()
        RePlugin.binders["a.b.c.d.e.cache:ICache"] = CacheBinder()
        Robolectric.setupContentProvider(ConfigProvider::class.java, "a.b.c.d.e.dev.tool")
        setCacheValue("oss-json-root-https", System.getProperty("mirror"))
        val answers = LinkedBlockingQueue<Pair<Int, String>>()
        checkPlistWorker { status, msg -> answers.put(status to msg) }
        do {
            // Waits up to 60 seconds for each answer and stops at the first status 0, which closes
            // the check; !! ends the run if no answer arrives.
            val (status, msg) = answers.poll(60, SECONDS)!!
            println("$status $msg")
        } while (status != 0)
        println(getCacheValue("plugin-check-plist-urls"))
    }
}
