/*
 * Persists values as unencrypted JSON strings in SharedPreferences, one file per domain, with the
 * caller's key used unchanged as the entry name. AppStorage uses it for the current config store
 * and to read the older plain files during migration. Each call looks up the preferences file
 * again from the store prefix and domain, so the class keeps no state beyond its constructor
 * arguments.
 */
package net.dalsalix.mc.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.http.JsonSerialization;

/**
 * This class is not thread-safe!
 */
public class PlainStore<T>
    implements Store<T> {

    private final String prefsPrefix;
    private final Context context;
    private final Class<T> type;

    private static String ENCODING = "UTF-8";

    public PlainStore(Context context, String domain, Class<T> type) {
        // Unlike in EncryptedStore, the store domain is not URI-encoded, so it appears unchanged
        // in file names.
        this.prefsPrefix = domain;
        this.context = context;
        this.type = type;
    }

    private T parse(Gson gson, String json) {
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    private String prefsName(String domain) {
        // Example: store "config" and domain "" give the file name "config-".
        return prefsPrefix + "-" + Uri.encode(domain);
    }

    private SharedPreferences prefs(String domain) {
        String prefsName = prefsName(domain);
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public T get(String domain, String key) {
        Gson gson = JsonSerialization.gson();
        SharedPreferences prefs = prefs(domain);

        // With no stored entry the string is null, and parse returns null for it.
        String json = prefs.getString(key, null);

        return parse(gson, json);
    }

    @Override
    public void migrate(int oldVersion) {
        /* nothing to do */
    }

    @Override
    public void clear(String domain) {
        SharedPreferences prefs = prefs(domain);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void put(String domain, String key, T value) {
        Gson gson = JsonSerialization.gson();
        // A null value is stored as the JSON text "null" and reads back as null.
        String json = gson.toJson(value);

        SharedPreferences prefs = prefs(domain);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json);
        // commit writes synchronously before returning.
        editor.commit();
    }

    @Override
    public List<T> getAll2(String domain) {
        Gson gson = JsonSerialization.gson();
        SharedPreferences prefs = prefs(domain);

        Map<String, ?> all = prefs.getAll();
        List<T> result = new ArrayList<>(all.size());
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Every value is cast to String, so the file may hold only entries written by put; the
            // order is the map's iteration order.
            String json = (String) entry.getValue();
            T parsed = parse(gson, json);
            result.add(parsed);
        }
        return result;
    }

    @Override
    public void remove(String domain, String key) {
        SharedPreferences prefs = prefs(domain);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public Set<String> keys(String domain) {
        SharedPreferences prefs = prefs(domain);
        Map<String, ?> all = prefs.getAll();
        // Returns a copy, so changing the set leaves the map obtained from getAll untouched.
        return new HashSet<>(all.keySet());
    }
}
