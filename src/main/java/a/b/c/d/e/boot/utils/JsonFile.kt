/*
 * Every read parses the whole file again, a missing file reads as an empty object, and every write
 * rewrites the whole file.
 */
package a.b.c.d.e.boot.utils

import com.qihoo360.replugin.RePlugin
import org.json.JSONObject
import java.io.File

// The cache's file fallback: one JSON object of keys and values in the plug-in's files folder.
object JsonFile {
    private fun file() = File(RePlugin.getPluginContext().filesDir, "spit.json")

    private fun read() = if (file().exists()) JSONObject(file().readText()) else JSONObject()

    fun readSpitValue(key: String, defaultValue: String): String = read().optString(key, defaultValue)

    @Synchronized
    fun writeSpitJson(key: String, value: String) {
        // Synchronized so that two writes in this process cannot lose each other's keys between
        // reading and rewriting.
        file().writeText(read().put(key, value).toString())
    }
}
