package com.qihoo360.replugin.sdk.binder;

// The cache plug-in's binder, fetched as RePlugin.fetchBinder("a.b.c.d.e.cache", "ICache").
interface ICache {
    String getValue(String key, String defaultValue);
    void setValue(String key, String value);
    Map getModelAllValues(String mode);
    void removeKey(String key);
}
