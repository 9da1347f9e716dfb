/*
 * Status panel of the firmware upgrade screen. Each show method sets the title and message from
 * string resources, chooses whether the progress bar and retry button are visible, and picks a
 * colour scheme through setType. The child views are looked up in onFinishInflate, so no method
 * can be used before inflation; after it, the panel starts in the wait state.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dalsalix.app.R;

public class FirmwareUpgradeView extends RelativeLayout
{
    public FirmwareUpgradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView mainText;
    private TextView subText;
    private TextView infoText;
    private ProgressBar progressBar;
    private Button retryButton;

    /**
     * Hides the retry button. Only this method and showError change its visibility, so the other
     * states keep whatever it last had.
     */
    public void showSync() {
        mainText.setText(R.string.firmware_upgrade__sync__title);
        subText.setText(R.string.firmware_upgrade__sync__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        setType(ViewState.NORMAL);
    }

    /**
     * The activity passes true only on the BLE path, where onBleRetryClick can restart the
     * upgrade.
     */
    public void showError(boolean showRetryButton) {
        mainText.setText(R.string.firmware_upgrade__error___title);
        subText.setText(R.string.firmware_upgrade__error___message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        setType(ViewState.ERROR);

        retryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the bar's current mode; startRebootWait follows it with setProgress(0.0f), which makes
     * the bar determinate.
     */
    public void showReboot() {
        mainText.setText(R.string.firmware_upgrade__reboot__title);
        subText.setText(R.string.firmware_upgrade__reboot__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        setType(ViewState.NORMAL);
    }

    /**
     * Leaves the bar indeterminate; a later setProgress with a number makes it determinate again.
     */
    public void showLockAndReboot() {
        mainText.setText(R.string.firmware_upgrade__show_lock_and_reboot__title);
        subText.setText(R.string.firmware_upgrade__show_lock_and_reboot__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);

        setType(ViewState.ERROR);
    }

    public void showWait() {
        mainText.setText(R.string.firmware_upgrade__wait__title);
        subText.setText(R.string.firmware_upgrade__wait__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        setType(ViewState.NORMAL);
    }

    /**
     * The only state that uses the green READY scheme.
     */
    public void showRemove() {
        mainText.setText(R.string.firmware_upgrade__remove__title);
        subText.setText(R.string.firmware_upgrade__remove__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        setType(ViewState.READY);
    }

    public void showFailed() {
        mainText.setText(R.string.firmware_upgrade__failed__title);
        subText.setText(R.string.firmware_upgrade__failed__message);
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        setType(ViewState.ERROR);
    }

    /**
     * The children exist by this point, so they are bound here; the panel then starts in the wait
     * state.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mainText = findViewById(R.id.main_text);
        subText = findViewById(R.id.sub_text);
        infoText = findViewById(R.id.info_text);
        progressBar = findViewById(R.id.progressBar);
        retryButton = findViewById(R.id.retryBleText);

        setType(ViewState.NORMAL);
        showWait();
    }

    /**
     * Shows the bar whenever progress arrives. Null switches it to indeterminate; otherwise the
     * fraction is scaled by 100 and rounded, so 0.256 gives 26.
     */
    public void setProgress(Float progress) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressBar == null) return;

        if (progress == null) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.round(100 * progress));
        }
    }

    /**
     * Sets the background and text colours for a state. Titles and messages are always white.
     * ERROR and WARNING share the light grey background, and only ERROR uses the darker grey for
     * the info text.
     */
    protected void setType(FirmwareUpgradeView.ViewState state) {
        int fontLight, fontDark;
        fontDark = R.color.gray_normal;          // font for light backgrounds
        fontLight = android.R.color.white;        // font for dark backgrounds

        switch (state) {
            case NORMAL:
                setBackgroundColor(getResources().getColor(R.color.blue1_normal));
                mainText.setTextColor(getResources().getColor(fontLight));
                subText.setTextColor(getResources().getColor(fontLight));
                infoText.setTextColor(getResources().getColor(fontDark));
                break;
            case READY:
                setBackgroundColor(getResources().getColor(R.color.green1_normal));
                mainText.setTextColor(getResources().getColor(fontLight));
                subText.setTextColor(getResources().getColor(fontLight));
                infoText.setTextColor(getResources().getColor(fontDark));
                break;
            case ERROR:
                setBackgroundColor(getResources().getColor(R.color.gray_lighter));
                mainText.setTextColor(getResources().getColor(fontLight));
                subText.setTextColor(getResources().getColor(fontLight));
                infoText.setTextColor(getResources().getColor(R.color.gray_darker));
                break;
            case WARNING:
                setBackgroundColor(getResources().getColor(R.color.gray_lighter));
                mainText.setTextColor(getResources().getColor(fontLight));
                subText.setTextColor(getResources().getColor(fontLight));
                infoText.setTextColor(getResources().getColor(fontDark));
                break;
        }
    }

    protected enum ViewState {
        NORMAL, ERROR, READY, WARNING
    }

    /**
     * Puts the version into the firmware_upgrade__version_info format string and makes the info
     * line visible.
     */
    public void setVersionString(String versionName) {
        infoText.setText(String.format(getResources().getString(R.string.firmware_upgrade__version_info), versionName));
        infoText.setVisibility(VISIBLE);
    }
}
