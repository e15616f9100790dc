// Stand-in for the cache plug-in a.b.c.d.e.cache: its ICache binder, keeping values in memory.
package a.b.c.d.e.cache;

import com.qihoo360.replugin.sdk.binder.ICache;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheBinder extends ICache.Stub {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String getValue(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public void setValue(String key, String value) {
        values.put(key, value);
    }

    @Override
    public Map getModelAllValues(String mode) {
        Map<String, String> found = new HashMap<>();
        values.forEach((key, value) -> {
            if (key.startsWith(mode)) found.put(key, value);
        });
        return found;
    }

    @Override
    public void removeKey(String key) {
        values.remove(key);
    }
}
