/*
 * Shows one card's details from a CardState carried in the "extra_card_state" serializable extra.
 * The label row is hidden when the card has no label, and a placeholder text appears when it has
 * no name. The readable uid is always shown. The admin button appears only for owned cards and
 * opens EditCardWebViewActivity with the card's base64 uid. Up navigation returns to the main web
 * view.
 */
package net.dalsalix.mc.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dalsalix.app.R;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.util.Log2;

/**
 * Activity to show card information
 */
public class CardStateActivity extends ActionBarActivity
{
    private final static String logTag = CardStateActivity.class.getSimpleName();

    private CardState cardState;

    public static Intent createIntent(Context packageContext, CardState state)
    {
        Intent intent =
                new Intent(packageContext, CardStateActivity.class);
        // Stored as a serializable extra under the same key that onCreate reads back.
        intent.putExtra("extra_card_state", state);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_state);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true); // back button
        }

        TextView nfcStateCardIdLabelTextView = findViewById(R.id.nfc_state_card_id__label);
        TextView nfcStateCardIdTextView = findViewById(R.id.nfc_state_card_id);
        TextView nfcStateCardNameTextView = findViewById(R.id.nfc_state_card_name);
        TextView nfcStateCardUid = findViewById(R.id.nfc_state_card_uid);
        Button nfcAdminCardButton = findViewById(R.id.nfc_state_card_button);
        Bundle extras = getIntent().getExtras();

        // Callers must start this through createIntent with a non-null state, because the code
        // below reads cardState without a null check.
        if (extras != null)
        {
            cardState = (CardState) extras.getSerializable("extra_card_state");
        }
        String cardId = cardState.getCardLabel();
        String cardUid = cardState.getUidReadable();
        // Without a label, both the caption and the value are hidden rather than showing an empty
        // row.
        if(cardId == null)
        {
            nfcStateCardIdLabelTextView.setVisibility(View.GONE);
            nfcStateCardIdTextView.setVisibility(View.GONE);
        }
        else
        {
            nfcStateCardIdLabelTextView.setVisibility(View.VISIBLE);
            nfcStateCardIdTextView.setVisibility(View.VISIBLE);
            nfcStateCardIdTextView.setText(cardId);
        }
        if(cardState.getCardName() == null)
        {
            nfcStateCardNameTextView.setText(R.string.card_state_no_name);
        }
        else
        {
            nfcStateCardNameTextView.setText(cardState.getCardName());
        }
        Log2.debug(logTag, "Card Owned: " + cardState.isCardOwned());
        nfcStateCardUid.setText(cardUid);
        if (cardState.isCardOwned())
        {
            nfcAdminCardButton.setVisibility(View.VISIBLE);
        }
        else
        {
            nfcAdminCardButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: // back button
                // CLEAR_TOP finishes any activities above an existing main web view and brings
                // that screen forward instead of stacking a new copy.
                Intent upIntent = MainWebViewActivity.createDefaultIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("WeakerAccess")
    public void onAdministrateCard(View view) {
        // newTask is false, so the editor opens in this task; request code 0 is not handled
        // anywhere in this class.
        startActivityForResult(EditCardWebViewActivity.createIntent(this, cardState.getUidBase64(), false), 0);
    }
}
