/*
 * Wraps one private SharedPreferences file. Getters read the file directly, while writes collect
 * in one editor created on the first change and dropped by apply or commit, so chained puts land
 * in a single write. Pending changes are not visible to the getters until applied or committed.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named private preferences file. Changes are batched in one pending edit until apply() or
 * commit(); as in SharedPreferences.Editor, a clear() in the batch runs before its puts.
 */
public class PersistentData {

    private final SharedPreferences preferences;
    /**
     * Null while nothing is pending. Every mutator on this instance shares it, which is why they
     * are synchronized.
     */
    private SharedPreferences.Editor editor;

    public PersistentData(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public synchronized PersistentData put(String key, boolean value) {
        edit().putBoolean(key, value);
        return this;
    }

    public synchronized PersistentData put(String key, int value) {
        edit().putInt(key, value);
        return this;
    }

    public synchronized PersistentData put(String key, long value) {
        edit().putLong(key, value);
        return this;
    }

    /**
     * A null value removes the key.
     */
    public synchronized PersistentData put(String key, String value) {
        edit().putString(key, value);
        return this;
    }

    public synchronized PersistentData remove(String key) {
        edit().remove(key);
        return this;
    }

    public synchronized PersistentData clear() {
        edit().clear();
        return this;
    }

    public synchronized void apply() {
        // With nothing pending there is no write. apply updates memory at once and writes to disk
        // in the background.
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    public synchronized boolean commit() {
        // Returns true when nothing is pending. The editor is dropped even when commit fails, so
        // the failed changes are discarded, not retried.
        boolean written = editor == null || editor.commit();
        editor = null;
        return written;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
