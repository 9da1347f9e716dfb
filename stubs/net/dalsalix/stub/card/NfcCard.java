/*
 * Stands in for an NFC card of the app's card system under Robolectric: a Type4TagStandIn whose
 * NDEF message holds the card URI (what the launcher and the lock screen look for) and, once a card
 * of the backend, the card record that CardRelay reads and writes (the card id and its key ids).
 */
package net.dalsalix.stub.card;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class NfcCard extends Type4TagStandIn {

    /** cardId is the backend's card id the card holds, or null for a blank card. */
    public NfcCard(byte[] uid, String cardUri, String cardId) {
        super(uid, new NdefMessage(NdefRecord.createUri(cardUri)).toByteArray());
        if (cardId != null) {
            JsonObject data = new JsonObject();
            data.addProperty("card", cardId);
            data.add("keys", new JsonArray());
            setMessage(CardRelay.withCardData(getMessage(), data));
        }
    }

    /** The card id on the card, or null while it is blank. */
    public String getCardId() {
        JsonObject data = CardRelay.cardData(getMessage());
        return data == null ? null : data.get("card").getAsString();
    }

    /** The key ids on the card. */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        JsonObject data = CardRelay.cardData(getMessage());
        if (data != null) {
            for (JsonElement key : data.getAsJsonArray("keys")) keys.add(key.getAsString());
        }
        return keys;
    }
}
