/*
 * Checks whether the cached plist host list has expired and, if so, downloads it from the OSS
 * host, retrying on errors and reporting each step as a status and message. Status 1 means a retry
 * is under way and more callbacks will follow. Status 0 ends the run, either after storing the
 * downloaded list and its fetch time or after writing the built-in list. tryCount is kept at file
 * level, so all runs share it.
 */
package a.b.c.d.e.boot.worker

import a.b.c.d.e.boot.utils.Cache_Time
import a.b.c.d.e.boot.utils.HTTP_OSS
import a.b.c.d.e.boot.utils.Ku
import a.b.c.d.e.boot.utils.PlistRs
import a.b.c.d.e.boot.utils.cacheTimeDirty
import a.b.c.d.e.boot.utils.doGet
import a.b.c.d.e.boot.utils.getOSSUrl
import a.b.c.d.e.boot.utils.printLog
import a.b.c.d.e.boot.utils.setCacheValue
import a.b.c.d.e.boot.utils.setCurrTimeCache

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Counts failed attempts; it is compared with maxCount before each retry.
 */
var tryCount = 0
/**
 * Allows three attempts for each entry of HTTP_OSS, so 2 entries give 6 attempts.
 */
var maxCount = HTTP_OSS.size * 3

fun checkPlistWorker(back: (Int, String) -> Unit) {
    // A download happens only when plist-time is dirty; otherwise success is reported at once and
    // the cache is left untouched.
    val dirty = cacheTimeDirty("plist-time", Cache_Time)
    if (dirty) {
        // On failure, fall back to the built-in plist host list before reporting
        fun useFallback(status: Int, msg: String) {
            setCacheValue(
                "plugin-check-plist-urls",
                "mirror1.example;mirror2.example;mirror3.example;mirror4.example;mirror5.example;mirror6.example;mirror7.example;mirror8.example;mirror9.example"
            )
            back(status, msg)
            printLog("status:${status},msg:${msg}")
        }

        doGet(
            Ku.kClient,
            getOSSUrl() + "galrilor/androidres/plugin/bootPlistConfig.json",
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!call.isCanceled()) {
                        // With maxCount 6, failures 1 to 5 report status 1 and call
                        // checkPlistWorker again, which checks dirtiness again; the sixth failure
                        // stores the fallback.
                        tryCount++
                        if (tryCount >= maxCount)
                            useFallback(0, "404.1,请求失败")
                        else {
                            back(1, "重试($tryCount)请求中...")
                            checkPlistWorker(back)
                        }
                    } else
                        useFallback(0, "404.1.2,请求取消")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!call.isCanceled()) {
                            if (response.isSuccessful) {
                                val data = response.body?.string()?.trim()
                                // A null or malformed body makes this line or the next one throw,
                                // and the catch below then stores the fallback.
                                val res = Gson().fromJson(data, PlistRs::class.java)
                                if (res.msg == 0 && res.data.isNotEmpty()) {
                                    printLog(res.data)
                                    setCacheValue("plugin-check-plist-urls", res.data)
                                    // Recording the fetch time means later calls skip the download
                                    // while this entry stays fresh.
                                    setCurrTimeCache("plist-time")
                                    back(0, "获取成功")
                                } else
                                    useFallback(0, "404.1.${res.msg},请求取消")
                            } else {
                                tryCount++
                                if (tryCount >= maxCount)
                                    useFallback(0, "404.1,请求失败")
                                else {
                                    back(1, "重试($tryCount)请求中...")
                                    checkPlistWorker(back)
                                }
                            }
                        } else
                            useFallback(0, "404.1.2,请求取消")
                    } catch (e: Exception) {
                        printLog("${e.message}")
                        useFallback(0, "404.1.1,请求失败")
                    } finally {
                        // Closes the response on every path, including the paths that start a
                        // retry.
                        response.close()
                    }
                }
            })
    } else
        back(0, "获取成功")
}

//oss地址检查
fun checkOssUrl() {

}


/**
 * Calls back only when plist-ver is still fresh; a dirty value produces no callback.
 */
fun checkVerWorker(back: (Int, String) -> Unit) {
    val dirty = cacheTimeDirty("plist-ver", Cache_Time)
    if (!dirty)
        back(0, "请求成功")
}
