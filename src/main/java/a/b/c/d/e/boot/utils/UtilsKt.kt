/*
 * Helpers for a plugin's boot code: a dev flag read from a content provider, mirror URL lists,
 * string shifting, throttling timestamps kept in preferences, and a key-value cache reached
 * through a plugin binder with a JSON-file fallback. The mirror lists are seeded once into the
 * cache and split by w2. cacheTimeDirty and setCurrTimeCache share preference keys built with
 * encode2. Pu_isDev also forces cacheTimeDirty to report stale and gates printLog.
 */
package a.b.c.d.e.boot.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.IBinder
import android.util.Log
import co.galrilor.android.commonlib.utils.Preference
import com.qihoo360.replugin.RePlugin
import com.qihoo360.replugin.loader.p.PluginProviderClient
import com.qihoo360.replugin.sdk.binder.ICache
import java.util.Random
import kotlin.math.abs

/**
 * Fifteen minutes in milliseconds: 1000*60*15 = 900000.
 */
val Cache_Time =1000*60*15;

fun Pu_isDev(key :String ="plugin_update_dev" ):Boolean{

    var isDev =false

    try{
        val uri: Uri = Uri.parse("content://a.b.c.d.e.dev.tool/config")
        val projection: Array<String>? = arrayOf("code")
        val selection: String? = "name=?"
        val selectionArgs: Array<String>? = arrayOf(key)
        val pluginContext: Context = RePlugin.getPluginContext()
        val sortOrder: String? = null
        val cursor: Cursor? = PluginProviderClient.query(
            pluginContext,
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )
        // Any matching row whose code column is the string "true" sets the flag; a null cursor or
        // an exception during the query leaves it false.
        if(cursor!=null){
            while (cursor.moveToNext()) {
                val code = cursor.getString(0)
                if(code=="true"){
                    isDev=true
                }
            }
            cursor.close()
        }
    }catch (e:Exception){
        isDev=false
    }

  return isDev
}

/**
 * Built on first access only: a saved ';'-separated value from the cache wins, otherwise the
 * default pair is stored and used, so later cache changes are not seen by this list.
 */
val HTTP_OSS:ArrayList<String> by lazy {
    val urls =ArrayList<String>()
    val saved=getCacheValue("oss-json-root-https","")
    if(saved.isNotEmpty())
        saved.w2(urls,false)
    else {
        setCacheValue("oss-json-root-https","https://mirror-a.example/;https://mirror-b.example/")
        "https://mirror-a.example/;https://mirror-b.example/".w2(urls,false)
    }
    urls
}

/**
 * Same scheme as HTTP_OSS under its own cache key.
 */
val HTTP_OSS_2:ArrayList<String> by lazy {
    val urls=ArrayList<String>()
    val saved=getCacheValue("oss-json-root-https2","")
    if(saved.isNotEmpty())
        saved.w2(urls,false)
    else {
        setCacheValue("oss-json-root-https2","https://mirror-c.example/;https://mirror-d.example/")
        "https://mirror-c.example/;https://mirror-d.example/".w2(urls,false)
    }
    urls
}

// Reverses the key-weighted shift applied to each hex-encoded byte
fun String.decode(pass: String="database"): String {
    var bytes: StringBuilder = StringBuilder("")
    var keys = IntArray(pass.length)

    for (k in pass.indices) {
        keys[k] = pass[k].code
    }
    var i = 0
    while (i < this.length) {
        // Each pair of hex digits is one byte; the key chars are then subtracted from last to
        // first, each weighted by its 1-based position, wrapping into 0..255. For pass "ab" and
        // input "00": 0-2*98=-196 gives 60, then 60-97=-37 gives 219.
        var num = this.substring(i, i + 2).toInt(16)
        var k = pass.length
        while (k > 0) {
            var a = num - k * keys[k - 1]
            num = if (a < 0) {
                256 - abs(a) % 256
            } else {
                a % 256
            }
            k--
        }
        bytes.append(num.toChar())
        i += 2
    }
    return bytes.toString()
}

// Shifts every char by key
fun String.encode2(key:Int=100): String {
    // Char plus Int shifts the code point, so "a".encode2(1) is "b"; it builds the preference keys
    // used below.
    var bytes = this.toCharArray()
    for (i in bytes.indices) {
        bytes[i] = (bytes[i] + key)
    }
    return String(bytes)
}


/**
 * The default index is drawn at each call; an empty list makes Random.nextInt throw.
 */
fun getOSSUrl(index:Int =Random().nextInt(HTTP_OSS.size)):String{
  return HTTP_OSS[index]
}

fun getOSSAndUrl(index:Int =Random().nextInt(HTTP_OSS_2.size)):String{
    return HTTP_OSS_2[index]
}

// Splits a ';'-separated list into urls, optionally prefixing "http://"
fun String.w2(urls: ArrayList<String>,checkHttp:Boolean = true) {
    try {
        if (this.isNotEmpty()) {
            val temUrls = this.split(";")
            for (i in 0..temUrls.size) {
                if(checkHttp)
                    urls.add(u1(temUrls[i]))
                else
                    urls.add(temUrls[i])
            }
        }
    } catch (e: Exception) {

    }
}

fun u1(url: String):String{
    return  if(url.isNotEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) "http://" + url else url
}

fun cacheTimeDirty(key:String,time:Int):Boolean{
    if(Pu_isDev()){
        return true
    }
    var curr =System.currentTimeMillis();
    // A missing or empty saved time counts as 0, so a key never stamped by setCurrTimeCache is
    // stale. Example: with time 900000, a stamp 10 minutes old gives 600000 < 900000, so not
    // dirty.
    var savetime = Preference.spGetString("boot-"+ key.encode2(91),"0");
    savetime = if(savetime.isEmpty()) "0" else savetime

    val lastTime = savetime.toLong();
    return ((curr-lastTime) >= time)
}

fun setCurrTimeCache(key:String){
    var curr =System.currentTimeMillis();
    // Stored as the decimal string of epoch millis, which cacheTimeDirty parses back with toLong.
    Preference.spSetString("boot-"+ key.encode2(91),""+curr);
}

// Retries fetching the cache binder up to 5 times before falling back to the json file
fun getCacheValue(key:String,defaultValue:String ="",count:Int=0):String {
    var currCount = count
    val cache:IBinder? = RePlugin.fetchBinder("a.b.c.d.e.cache", "ICache");
    if(cache!=null){
        val mICache = ICache.Stub.asInterface(cache);
        return mICache.getValue(key, defaultValue);
    }else if(++currCount > 5){
        return  JsonFile.readSpitValue(key,defaultValue)
    }else{
        return getCacheValue(key,defaultValue,currCount)
    }
}

fun setCacheValue(key:String,value:String,count:Int=0){
    var currCount = count
    val cache:IBinder? = RePlugin.fetchBinder("a.b.c.d.e.cache", "ICache");
    if(cache!=null){
        val mICache = ICache.Stub.asInterface(cache);
        mICache.setValue(key,value)
    }else if(++currCount <= 5) {
        setCacheValue(key,value,currCount)
    }

    // This write runs at every recursion level, whether or not the binder was reached, so the JSON
    // file also receives the value.
    try {
        JsonFile.writeSpitJson(key,value)
    }catch (e:Exception){

    }
}

fun removeCacheValue(mode:String,name:String){
    val cache:IBinder? = RePlugin.fetchBinder("a.b.c.d.e.cache", "ICache");
    if(cache!=null){
        val mICache = ICache.Stub.asInterface(cache);
        val map: Map<*, *> = mICache.getModelAllValues(mode)

        // Keys are matched by substring, so name "a" removes each key in the mode containing "a";
        // without a binder nothing is removed.
        for(it in map){
            if((""+it.key).contains(name)){
                mICache.removeKey(""+it.key);
            }
        }
    }

}

fun printLog(message:String){
    // Logging appears only while the dev provider reports check_log_show as true.
    if(!Pu_isDev("check_log_show")){
        return
    }
    Log.d("CheckBoot(1.0.6)",message)
}
