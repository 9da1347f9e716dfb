/*
 * Status screen for SyncLockActivity that switches between a default panel and a register panel,
 * with a warning overlay layered over either. The default panel has a title, a subtitle, an info
 * line and a progress bar. Child views are looked up in onFinishInflate, so every show method
 * needs the layout inflated first; that method also hides the overlay and starts on the waiting
 * screen. Each show method sets texts and visibility, then setType picks the colours and setLayout
 * picks the panel. The overlay is driven only through showWarning, showMessage and hideWarning;
 * the show methods leave it untouched.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dalsalix.app.R;

public class SyncLockView
       extends RelativeLayout
{
    /**
     * After setLayout, one of these two panels is visible and the other is gone.
     */
    private View defaultWrapper;
    private View registerWrapper;

    private TextView mainText;
    private TextView subText;
    private TextView infoText;
    /**
     * Shown by the progress screens and by setProgress; hidden by the waiting, remove, error and
     * unknown screens.
     */
    private ProgressBar progressBar;

    /**
     * Overlay for NFC and network warnings; it is hidden on inflate and is independent of the main
     * screen state.
     */
    private View warningOverlay;
    private TextView warningTitle;
    private TextView warningText;
    private ImageView warningIcon;

    /**
     * Fields stay null until onFinishInflate runs.
     */
    public SyncLockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Both id setters write to the same infoText, so the last call wins; the id is substituted
     * into the resource text through String.format.
     */
    public void setCardId(String id)
    {
        infoText.setText( String.format(getResources().getString(R.string.read_state__card_id), id) );
    }

    public void setLockId(String id)
    {
        infoText.setText( String.format(getResources().getString(R.string.lock_sync__lock_id), id) );
    }

    /**
     * Makes the bar visible on every call. A null value makes the bar indeterminate, and a
     * fraction is scaled to 0–100. Example: 0.456f becomes Math.round(45.6f) = 46.
     */
    public void setProgress(Float percentageFinished)
    {
        if (this.progressBar.getVisibility() != View.VISIBLE)
        {
            this.progressBar.setVisibility(VISIBLE);
        }

        ProgressBar progressBar = this.progressBar;
        if (progressBar == null)
        {
            return;
        }
        if (percentageFinished == null)
        {
            progressBar.setIndeterminate( true );
        }
        else
        {
            progressBar.setIndeterminate( false );
            // percentageFinished is a value from 0.0 to 1.0f where progress bar wants 0 to 100.
            progressBar.setProgress(Math.round(percentageFinished * 100f));
        }
    }

    /**
     * Any mode other than REGISTER shows the default panel.
     */
    private void setLayout(LayoutMode layout)
    {
        switch(layout)
        {
            case REGISTER:
                this.registerWrapper.setVisibility(View.VISIBLE);
                this.defaultWrapper.setVisibility(View.GONE);
                break;

            default:
                this.registerWrapper.setVisibility(View.GONE);
                this.defaultWrapper.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * ERROR sets its own colours and returns early. NORMAL, READY and WARNING share the final
     * colour step, with infoText in gray_normal. The default branch returns without changing any
     * colour.
     */
    protected void setType(StatusTone type)
    {
        int backgroundColor = 0;
        int infoColor = R.color.gray_normal;

        switch (type)
        {
            case NORMAL:
                backgroundColor = getResources().getColor(R.color.blue1_normal);
                break;

            case READY:
                backgroundColor = getResources().getColor(R.color.green1_normal);
                break;

            case ERROR:
                // The info text uses gray_darker here, where the shared step uses gray_normal.
                setBackgroundColor(getResources().getColor(R.color.gray_lighter));
                this.mainText.setTextColor(Color.WHITE);
                this.subText.setTextColor(Color.WHITE);
                this.infoText.setTextColor(getResources().getColor(R.color.gray_darker));
                return;

            case WARNING:
                backgroundColor = getResources().getColor(R.color.gray_lighter);
                infoColor = R.color.gray_normal;
                break;

            default:
                return;
        }

        setBackgroundColor( backgroundColor );
        this.mainText.setTextColor(Color.WHITE);
        this.subText.setTextColor(Color.WHITE);
        this.infoText.setTextColor(getResources().getColor(infoColor));
    }

    public void hideWarning()
    {
        this.warningOverlay.setVisibility(GONE);
    }

    /**
     * Hides the info line and the progress bar, so an id set earlier is no longer visible.
     */
    public void showError(String message)
    {
        mainText.setText(R.string.lock_sync__error___title);
        subText.setText(message);

        infoText.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        this.setType(StatusTone.ERROR);
        this.setLayout(LayoutMode.DEFAULT);
    }

    public void showMessage(String title, String message)
    {
        this.showWarning(title, message, null);
    }

    /**
     * A null action hides the icon and clears any listener left by an earlier clickable warning,
     * so a later plain message no longer opens settings on tap.
     */
    public void showWarning(String title, String message, OnClickListener clickAction)
    {
        this.warningText.setText(message);
        this.warningTitle.setText(title);

        if(clickAction != null)
        {
            this.warningIcon.setVisibility(View.VISIBLE);
            this.warningOverlay.setOnClickListener(clickAction);
            this.warningOverlay.setClickable(true);
        }
        else
        {
            this.warningIcon.setVisibility(View.GONE);
            this.warningOverlay.setOnClickListener(null);
            this.warningOverlay.setClickable(false);
        }

        this.warningOverlay.setVisibility(View.VISIBLE);
    }

    public void showWaiting(boolean hasBle)
    {
        // Show waiting screen
        this.mainText.setText(R.string.lock_sync__wait__title);
        this.subText.setText(R.string.lock_sync__wait__message);
        this.infoText.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);

        this.setType(StatusTone.NORMAL);
        this.setLayout(LayoutMode.DEFAULT);
    }



    /**
     * Only switches panels; texts, colours and the overlay stay as they were.
     */
    public void showRegister()
    {
        this.setLayout(LayoutMode.REGISTER);
    }

    public void showReadState(boolean hasBle)
    {
        // Show waiting screen
        this.mainText.setText(R.string.read_state__wait__heading);
        this.subText.setText(R.string.read_state__wait__text);
        this.infoText.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);

        this.setType(StatusTone.NORMAL);
        this.setLayout(LayoutMode.DEFAULT);
    }

    public void showSync()
    {
        mainText.setText(R.string.lock_sync__sync__title);
        subText.setText(R.string.lock_sync__sync__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        this.setType(StatusTone.NORMAL);
        this.setLayout(LayoutMode.DEFAULT);
    }

    public void showLockRead()
    {
        this.mainText.setText(R.string.read_state__lock_read__heading);
        this.subText.setText(R.string.read_state__lock_read__text);
        this.infoText.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);

        this.setType(StatusTone.NORMAL);
        this.setLayout(LayoutMode.DEFAULT);
    }

    public void showCardRead()
    {
        this.mainText.setText(R.string.read_state__card_read__heading);
        this.subText.setText(R.string.read_state__card_read__text);
        this.infoText.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);

        this.setType(StatusTone.NORMAL);
        this.setLayout(LayoutMode.DEFAULT);
    }

    public void showRegisterProgress()
    {
        mainText.setText(R.string.lock_sync__register_progress__title);
        subText.setText(R.string.lock_sync__register_progress__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        this.setType(StatusTone.NORMAL);
        this.setLayout(LayoutMode.DEFAULT);
    }

    /**
     * The waiting screen, called with false for the hasBle flag.
     */
    public void showDefault()
    {
        this.showWaiting(false);
    }

    public void showRemove()
    {
        // Show success screen
        mainText.setText(R.string.lock_sync__remove__title);
        subText.setText(R.string.lock_sync__remove__message);
        infoText.setVisibility(GONE);
        progressBar.setVisibility(GONE);

        this.setType(StatusTone.READY);
        this.setLayout(LayoutMode.DEFAULT);
    }

    public void showCardRemove()
    {
        // Show success screen
        this.mainText.setText(R.string.read_state__card_remove__heading);
        this.subText.setText(R.string.read_state__card_remove__text);
        this.infoText.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);

        this.setType(StatusTone.READY);
        this.setLayout(LayoutMode.DEFAULT);
    }

    /**
     * Uses the ERROR colours but its own heading and text rather than the error title.
     */
    public void showUnknown()
    {
        this.mainText.setText(R.string.read_state__unknown__heading);
        this.subText.setText(R.string.read_state__unknown__text);
        this.infoText.setVisibility(GONE);
        this.progressBar.setVisibility(GONE);

        this.setType(StatusTone.ERROR);
        this.setLayout(LayoutMode.DEFAULT);
    }

    /**
     * Every child, including the overlay's children found inside the overlay view, must exist in
     * the layout, or the later calls on it fail.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.defaultWrapper = findViewById(R.id.wrapper_default);
        this.registerWrapper = findViewById(R.id.wrapper_register);

        this.mainText = findViewById(R.id.main_text);
        this.subText = findViewById(R.id.sub_text);
        this.infoText = findViewById(R.id.info_text);
        this.progressBar = findViewById(R.id.progressBar);

        this.warningOverlay = findViewById(R.id.warning_overlay);
        this.warningOverlay.setVisibility(GONE);

        this.warningTitle = (TextView) this.warningOverlay.findViewById(R.id.warning_title);
        this.warningText = (TextView) this.warningOverlay.findViewById(R.id.warning_text);
        this.warningIcon = (ImageView) this.warningOverlay.findViewById(R.id.warning_click_icon);

        // Initial type
        setType(StatusTone.NORMAL);
        // Starts on the waiting screen in the default panel.
        this.showDefault();
    }

    private enum LayoutMode
    {
        DEFAULT,
        REGISTER
    }

    /**
     * Protected, so subclasses can call setType with these values.
     */
    protected enum StatusTone
    {
        NORMAL,
        ERROR,
        READY,
        WARNING
    }
}
