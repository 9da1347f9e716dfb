/*
 * Web view screen for editing one card. createIntent stores the card uid. onCreate reads the uid
 * before calling the base onCreate, so the field already holds it during that call. getUrlSuffix
 * builds the transponder route from it.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Web view activity for editing a card (transponder).
 */
public class EditCardWebViewActivity extends BaseActivity2 {

    /**
     * Stays empty when the intent has no extras or no uid, so getUrlSuffix never receives null
     * from this class.
     */
    private String cardUid = "";

    public static Intent createIntent(Context packageContext, String cardUid, boolean newTask) {

        Intent intent = new Intent(packageContext, EditCardWebViewActivity.class);
        intent.putExtra("extra_card_uid", cardUid);

        if (newTask) {
            // Used when starting from outside a task: the editor always gets a fresh, cleared task
            // of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        return intent;
    }

    @Override
    protected String getUrlSuffix() {

        // The uid is passed through encodeBase64 as given by the caller before it goes into the
        // URL fragment.
        return "#/owner/physical/transponders/" + encodeBase64(cardUid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cardUid = extras.getString("extra_card_uid", "");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
