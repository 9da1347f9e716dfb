/*
 * Persists values as JSON in Android SharedPreferences, with file names, entry keys and values all
 * AES-encrypted. One SHA-256 digest of the store domain and password yields two 128-bit keys, one
 * for names and keys and one for values. Each plaintext is prefixed with its location before
 * encryption. Decryption checks and strips that prefix, so a ciphertext read from another store,
 * domain or key is rejected with an exception. Lookups work only because names encrypt the same
 * way every time.
 */
package net.dalsalix.mc.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.http.JsonSerialization;

/**
 * This class is not thread-safe!
 */
public class EncryptedStore<T>
    implements Store<T> {

    /**
     * URI-encoded store domain; it starts every plaintext prefix.
     */
    private final String prefsPrefix;
    private final Context context;
    private final Class<T> type;

    private static String ENCODING = "UTF-8";

    /**
     * valueKey encrypts the JSON values, and nameKey encrypts file names and entry keys.
     */
    private final SecretKey valueKey;
    private final SecretKey nameKey;

    public EncryptedStore(Context context, String domain, Class<T> type, String password) {
        // A null password would otherwise enter the digest as the text "null".
        if (password == null) {
            throw new IllegalArgumentException();
        }

        this.prefsPrefix = Uri.encode(domain);
        this.context = context;
        this.type = type;

        SecretKey[] keys = deriveKeys(domain, password);
        nameKey = keys[0];
        valueKey = keys[1];
    }

    /**
     * The domain and key must match those used in put, since they form the prefix that decrypt
     * checks.
     */
    private T parse(Gson gson, String domain, String key, String encryptedValue) {
        String json = decryptValue(domain, key, encryptedValue);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    private String encryptValue(String domain, String key, String value) {
        // Example: store userE, domain "" and key 42 give the prefix "userE;;42;", which is placed
        // before the JSON text.
        String objPrefix = entryPrefix(domain, key);
        return encrypt(valueKey, objPrefix, value);
    }

    private String encrypt(SecretKey secretKey, String prefix, String value) {
        try {
            Cipher cipher = createCipher(secretKey, Cipher.ENCRYPT_MODE);


            byte[] textBytes = (prefix + value).getBytes(ENCODING);

            byte[] encrypted = cipher.doFinal(textBytes);

            // URL-safe Base64 without padding or line breaks gives a single-line text usable as a
            // preference key.
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private Cipher createCipher(SecretKey secretKey, int opmode) {
        /* AES with 128-bit */
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Every cipher gets the same IV, so the same key, prefix and text always encrypt to
            // the same string. entryKey and prefsName rely on this to find stored entries again.
            byte[] iv = new byte[16];

            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
            cipher.init(opmode, secretKey, ivParamSpec);

            return cipher;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String decryptValue(String domain, String key, String encryptedValue) {
        try {
            String objPrefix = entryPrefix(domain, key);

            return decrypt(valueKey, objPrefix, encryptedValue);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String decrypt(SecretKey secretKey, String prefix, String encryptedValue) {
        try {
            Cipher cipher = createCipher(secretKey, Cipher.DECRYPT_MODE);

            byte[] valueBytes = Base64.decode(encryptedValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            byte[] decrypted = cipher.doFinal(valueBytes);

            String decryptedValue = new String(decrypted, ENCODING);

            // A wrong prefix means the ciphertext belongs to another slot. A wrong key usually
            // fails earlier with a padding error; both end up wrapped in RuntimeException by the
            // catch below.
            if (!decryptedValue.startsWith(prefix)) {
                throw new RuntimeException();
            }
            return decryptedValue.substring(prefix.length());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private SecretKey[] deriveKeys(String domain, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // Mixing in the store domain gives stores that share one password different keys.
            md.update(("pwd" + domain + password).getBytes(ENCODING));

            byte[] derivedKeyBytes = md.digest();

            // The first 16 digest bytes form the name key and the last 16 form the value key.
            SecretKey nameKey = new SecretKeySpec(derivedKeyBytes, 0, 16, "AES");
            SecretKey valueKey = new SecretKeySpec(derivedKeyBytes, 16, 16, "AES");

            return new SecretKey[] { nameKey, valueKey };
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private String prefsName(String domain) {
        // The plaintext is the store prefix followed by the domain, so each domain gets its own
        // preferences file. Uri.encode keeps the Base64 text fit for a file name.
        return "data_" + Uri.encode(encrypt(nameKey, prefsPrefix, domain));
    }

    private String entryKey(String domain, String key) {
        // This prefix lacks the key and its trailing ';' found in entryPrefix; decryptKey builds
        // the same prefix to reverse it.
        String objPrefix = prefsPrefix + ";" + Uri.encode(domain) + ";";
        return encrypt(nameKey, objPrefix, key);
    }

    private SharedPreferences prefs(String domain) {
        String prefsName = prefsName(domain);
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private String entryPrefix(String domain, String key) {
        return prefsPrefix + ";" + Uri.encode(domain) + ";" + key + ";";
    }

    private String decryptKey(String domain, String encryptedKey) {
        String objPrefix = prefsPrefix + ";" + Uri.encode(domain) + ";";
        return decrypt(nameKey, objPrefix, encryptedKey);
    }

    @Override
    public T get(String domain, String key) {
        Gson gson = JsonSerialization.gson();
        SharedPreferences prefs = prefs(domain);

        String entryKey = entryKey(domain, key);

        // A missing entry returns null without any decryption.
        String json = prefs.getString(entryKey, null);
        if (json == null) {
            return null;
        }

        return parse(gson, domain, key, json);
    }

    @Override
    public void migrate(int oldVersion) {
        /* nothing to do */
    }

    @Override
    public void clear(String domain) {
        SharedPreferences prefs = prefs(domain);
        SharedPreferences.Editor editor = prefs.edit();
        // Empties only this domain's preferences file, since each domain maps to its own file.
        editor.clear();
        // commit writes synchronously, so the change is on disk when the call returns.
        editor.commit();
    }

    @Override
    public void put(String domain, String key, T value) {
        Gson gson = JsonSerialization.gson();
        // A null value becomes the JSON text "null", which is stored and later parsed back to
        // null.
        String json = gson.toJson(value);

        json = encryptValue(domain, key, json);

        SharedPreferences prefs = prefs(domain);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(entryKey(domain,  key), json);
        editor.commit();
    }

    @Override
    public List<T> getAll2(String domain) {
        Gson gson = JsonSerialization.gson();
        SharedPreferences prefs = prefs(domain);

        // Every entry is cast to String, as put writes it. Each value is decrypted with the key
        // recovered from its entry name, and the result order follows the map's iteration order.
        Map<String, ?> all = prefs.getAll();
        List<T> result = new ArrayList<>(all.size());
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String keyEncrypted = entry.getKey();
            String key = decryptKey(domain, keyEncrypted);
            String jsonEncrypted = (String) entry.getValue();
            T parsed = parse(gson, domain, key, jsonEncrypted);
            result.add(parsed);
        }
        return result;
    }

    @Override
    public void remove(String domain, String key) {
        SharedPreferences prefs = prefs(domain);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(entryKey(domain,  key));
        editor.commit();
    }

    @Override
    public Set<String> keys(String domain) {
        SharedPreferences prefs = prefs(domain);
        Map<String, ?> all = prefs.getAll();
        Set<String> encryptedKeys = all.keySet();
        Set<String> keys = new HashSet<>();
        for (String encryptedKey : encryptedKeys) {
            // Returns plain keys decrypted from entry names; a name not produced by this store's
            // nameKey makes decryption throw.
            keys.add(decryptKey(domain, encryptedKey));
        }
        return keys;
    }
}
