package net.dalsalix.mc.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag reached through card emulation instead of an Android Tag. Intents carry it under
 * EXTRA_TK_TAG; handlers registered with NfcTags turn it into tag operations.
 */
public class TkTag implements Parcelable {
    public static final String EXTRA_TK_TAG = "net.dalsalix.mc.nfc.EXTRA_TK_TAG";

    /** Tells the tags of one emulation session apart from those of another. */
    private final int id;

    public TkTag(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static final Creator<TkTag> CREATOR = new Creator<TkTag>() {
        @Override
        public TkTag createFromParcel(Parcel in) {
            return new TkTag(in.readInt());
        }

        @Override
        public TkTag[] newArray(int size) {
            return new TkTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }
}
