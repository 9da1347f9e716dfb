package com.a.a.a.a;

import android.net.Uri;
import android.nfc.NdefRecord;

/**
 * Stand-in for the obfuscated NDEF URI record parser: b(record) tells whether a record holds a
 * URI, a(record) parses it and a() gives the URI. Uses the platform's NdefRecord.toUri().
 */
public class a_2 {
    private final Uri uri;

    private a_2(Uri uri) {
        this.uri = uri;
    }

    public static boolean b(NdefRecord record) {
        return record.toUri() != null;
    }

    public static a_2 a(NdefRecord record) {
        Uri uri = record.toUri();
        if (uri == null) {
            throw new IllegalArgumentException("not a URI record");
        }
        return new a_2(uri);
    }

    public Uri a() {
        return uri;
    }
}
