/*
 * Full-screen status view for the card sync flow: each show method sets the main and sub text,
 * toggles the info line, progress bar and card-not-available button, then recolours the screen
 * through setType. A separate warning overlay is driven only by showWarning and hideWarning and
 * stays over whichever state is shown. Child views are bound in onFinishInflate, so the view has
 * to be inflated from its layout before any show method is called.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dalsalix.app.R;

public class SyncCardView extends RelativeLayout {


    private ProgressBar progressBar;
    private TextView mainText;
    private TextView subText;
    private TextView infoText;
    private View warningOverlay;
    private TextView warningText;
    private TextView warningTitle;
    private ImageView warningIcon;
    /**
     * Shown only when a cancel action is passed; screens without one also clear its listener, so
     * an earlier action cannot fire.
     */
    private Button cardNotAvailableButton;

    public SyncCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void hideWarning(){
        warningOverlay.setVisibility(View.GONE);
    }


    /**
     * A null cancelAction hides the button; otherwise the button is shown and wired to it. The
     * progress bar is hidden here.
     */
    public void showWaiting(OnClickListener cancelAction){

        mainText.setText(R.string.card_read_wait_title);
        subText.setText(R.string.card_read_wait_subtitle);
        infoText.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);

        if(cancelAction!=null) {
            cardNotAvailableButton.setVisibility(View.VISIBLE);
            cardNotAvailableButton.setOnClickListener(cancelAction);
        } else {
            cardNotAvailableButton.setOnClickListener(null);
            cardNotAvailableButton.setVisibility(View.GONE);
        }


        setType(ViewType.NORMAL);
    }

    /**
     * Error screen with no progress bar and no button; colours come from the ERROR type.
     */
    public void showError(Integer title, String message){
        if(title!=null) {
            mainText.setText(title);
        }else{
            mainText.setVisibility(GONE);
        }
        subText.setText(message);
        infoText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        cardNotAvailableButton.setOnClickListener(null);
        cardNotAvailableButton.setVisibility(View.GONE);

        setType(ViewType.ERROR);
    }

    /**
     * Uses the default error title from resources.
     */
    public void showErrorMessage(String message){
        showError(R.string.card_sync_error_title, message);
    }

    public void showWarning(String title, String message){
        showWarning(title,message,null);
    }
    /**
     * With a click action the overlay becomes clickable and shows the tap icon; without one both
     * are removed, so an action from an earlier warning is dropped.
     */
    public void showWarning(String title, String message, OnClickListener clickAction){
        warningText.setText(message);
        warningTitle.setText(title);

        if(clickAction!=null) {
            warningIcon.setVisibility(VISIBLE);
            warningOverlay.setOnClickListener(clickAction);
            warningOverlay.setClickable(true);
        } else {
            warningIcon.setVisibility(GONE);
            warningOverlay.setOnClickListener(null);
            warningOverlay.setClickable(false);
        }

        warningOverlay.setVisibility(VISIBLE);
    }

    public void showOwnership(){
        mainText.setText(R.string.card_read_ownership_title);
        subText.setText(R.string.card_read_ownership_subtitle);
        infoText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(VISIBLE);

        cardNotAvailableButton.setOnClickListener(null);
        cardNotAvailableButton.setVisibility(View.GONE);

        setType(ViewType.NORMAL);

    }


    /**
     * Same button handling as showWaiting, but coloured as an error.
     */
    public void showWrongCard(OnClickListener cancelAction) {

        mainText.setText(R.string.card_sync_wrongcard_title);
        subText.setText(R.string.card_sync_wrongcard_subtext);
        infoText.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);

        if(cancelAction!=null) {
            cardNotAvailableButton.setVisibility(View.VISIBLE);
            cardNotAvailableButton.setOnClickListener(cancelAction);
        } else {
            cardNotAvailableButton.setOnClickListener(null);
            cardNotAvailableButton.setVisibility(View.GONE);
        }


        setType(ViewType.ERROR);
    }

    /**
     * Read, sync and present-card screens share one layout: info line and progress bar visible, no
     * button, NORMAL colours.
     */
    public void showRead(){

        mainText.setText(R.string.card_read_read_title);
        subText.setText(R.string.card_read_read_subtitle);
        infoText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(VISIBLE);

        cardNotAvailableButton.setOnClickListener(null);
        cardNotAvailableButton.setVisibility(View.GONE);

        setType(ViewType.NORMAL);
    }

    public void showSync(){

        mainText.setText(R.string.card_read_sync_title);
        subText.setText(R.string.card_read_sync_subtitle);
        infoText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(VISIBLE);

        cardNotAvailableButton.setOnClickListener(null);
        cardNotAvailableButton.setVisibility(View.GONE);

        setType(ViewType.NORMAL);
    }

    public void showRepresent(){

        mainText.setText(R.string.card_sync_representcard_title);
        subText.setText(R.string.card_sync_representcard_subtext);
        infoText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(VISIBLE);

        cardNotAvailableButton.setOnClickListener(null);
        cardNotAvailableButton.setVisibility(View.GONE);

        setType(ViewType.NORMAL);
    }

    /**
     * Resets to the waiting screen with no cancel button.
     */
    public void clearAction() {
        showWaiting(null);
    }

    /**
     * The only screen that uses READY (green) colours; progress and info are hidden.
     */
    public void showRemoveCard(){

        mainText.setText(R.string.card_read_remove_title);
        subText.setText(R.string.card_read_remove_subtitle);
        infoText.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);

        cardNotAvailableButton.setOnClickListener(null);
        cardNotAvailableButton.setVisibility(View.GONE);

        setType(ViewType.READY);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainText = findViewById(R.id.main_text);
        subText = findViewById(R.id.sub_text);
        infoText = findViewById(R.id.info_text);
        progressBar = findViewById(R.id.progressBar);

        cardNotAvailableButton = findViewById(R.id.button_card_not_available);

        // OR-ing the flag keeps the paint flags already set and adds only the underline.
        cardNotAvailableButton.setPaintFlags(cardNotAvailableButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        warningOverlay = findViewById(R.id.warning_overlay);
        // The overlay starts hidden and appears only once showWarning is called.
        warningOverlay.setVisibility(View.GONE);
        warningTitle = warningOverlay.findViewById(R.id.warning_title);
        warningText = warningOverlay.findViewById(R.id.warning_text);
        warningIcon = warningOverlay.findViewById(R.id.warning_click_icon);

        setType(ViewType.NORMAL);
        // Starts on the waiting screen with no button; showWaiting applies NORMAL colours again.
        clearAction();
    }

    /**
     * A null progress makes the bar indeterminate; otherwise the fraction is scaled by 100 and
     * rounded, e.g. 0.425f gives Math.round(42.5f) = 43. The bar is made visible first even if the
     * current screen hid it.
     */
    public void setProgress(Float progress) {
        if (progressBar.getVisibility() != VISIBLE){
            progressBar.setVisibility(VISIBLE);
        }

        if (progressBar == null) {
            return;
        }

        if (progress == null) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.round(progress * 100));
        }
    }

    protected enum ViewType {
        NORMAL, ERROR, READY, WARNING;
    }

    /**
     * ERROR and WARNING share the light gray background and differ only in the info text colour;
     * NORMAL and READY differ only in background.
     */
    protected void setType(ViewType type){
        switch (type){
            case NORMAL:
                setBackgroundColor(getResources().getColor(R.color.blue1_normal));
                mainText.setTextColor(Color.WHITE);
                subText.setTextColor(Color.WHITE);
                infoText.setTextColor(getResources().getColor(R.color.gray_normal));
                break;
            case READY:
                setBackgroundColor(getResources().getColor(R.color.green1_normal));
                mainText.setTextColor(Color.WHITE);
                subText.setTextColor(Color.WHITE);
                infoText.setTextColor(getResources().getColor(R.color.gray_normal));
                break;
            case ERROR:
                setBackgroundColor(getResources().getColor(R.color.gray_lighter));
                mainText.setTextColor(Color.WHITE);
                subText.setTextColor(Color.WHITE);
                infoText.setTextColor(getResources().getColor(R.color.gray_darker));
                break;
            case WARNING:
                setBackgroundColor(getResources().getColor(R.color.gray_lighter));
                mainText.setTextColor(Color.WHITE);
                subText.setTextColor(Color.WHITE);
                infoText.setTextColor(getResources().getColor(R.color.gray_normal));
                break;
        }
    }
}
