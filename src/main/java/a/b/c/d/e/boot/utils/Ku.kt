/*
 * Keeps one shared OkHttpClient and a GET helper that returns at once, because enqueue answers
 * later on OkHttp's own threads; PlistRs holds one plist answer.
 */
package a.b.c.d.e.boot.utils

import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

object Ku {
    val kClient = OkHttpClient()
}

// Asynchronous GET: the answer or the failure goes to callback.
fun doGet(client: OkHttpClient, url: String, callback: Callback) {
    client.newCall(Request.Builder().url(url).build()).enqueue(callback)
}

// bootPlistConfig.json: {"msg":0,"data":"host;host;..."}
class PlistRs(val msg: Int = 0, val data: String = "")
