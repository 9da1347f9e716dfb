/*
 * Shows one of four panels (progress, success, warning or error) by toggling wrapper visibility.
 * Each public show method hides the other three. Child views are looked up once in
 * onFinishInflate, so the show methods work only on an inflated instance. ErrorInfo and
 * WarningInfo carry the title and subtitle as a resource id or literal text, a click listener for
 * the whole panel, an optional button and a battery level. showBatteryLevel reduces that level to
 * at most one of three indicator views.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.dalsalix.app.R;
import net.dalsalix.mc.model.CommandResult.UserCommandResult;

/**
 * View used by TriggerLockActivity to notify the user of the result of the trigger lock command.
 *
 * This class has four modes:
 * <ul>
 *     <li> progress
 *     <li> success
 *     <li> warning
 *     <li> error
 * </ul>
 *
 */
public class TriggerLockView extends LinearLayout {

    /**
     * Loaded once and restarted on the success icon by every showSuccess call.
     */
    private Animation statusAnimation;

    private View errorWrapper;
    private TextView errorTitle;
    private TextView errorSubtitle;
    private ListView userCommandResultList;

    private View warningWrapper;
    private TextView warningTitle;
    private TextView warningSubtitle;
    private Button warningButton;

    private View successWrapper;
    private View batteryLevel1;
    private View batteryLevel2;
    private View batteryLevel3;
    private ImageView successIcon;

    private View progressWrapper;
    private ProgressBar progressBar;

    /** This setup will run on inflation of the layout. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.statusAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.animation_access_status);

        // The battery views and wrappers are found in the whole layout, while each panel's
        // children are looked up inside their own wrapper, so every id must exist in the layout.
        this.progressWrapper = this.findViewById(R.id.trigger_lock__progress_wrapper);
        this.batteryLevel1 = this.findViewById(R.id.trigger_lock__battery_level1);
        this.batteryLevel2 = this.findViewById(R.id.trigger_lock__battery_level2);
        this.batteryLevel3 = this.findViewById(R.id.trigger_lock__battery_level3);

        this.errorWrapper = this.findViewById(R.id.trigger_lock__error_wrapper);
        this.errorTitle = this.errorWrapper.findViewById(R.id.trigger_lock_error__title);
        this.errorSubtitle = this.errorWrapper.findViewById(R.id.trigger_lock_error__subtitle);
        this.userCommandResultList = this.errorWrapper.findViewById(R.id.trigger_lock_error__userCommandResults);

        this.successWrapper = this.findViewById(R.id.trigger_lock__success_wrapper);
        this.successIcon = this.successWrapper.findViewById(R.id.trigger_lock_success__icon);

        this.warningWrapper = this.findViewById(R.id.trigger_lock__warning_wrapper);
        this.warningTitle = this.warningWrapper.findViewById(R.id.trigger_lock_warning__title);
        this.warningSubtitle = this.warningWrapper.findViewById(R.id.trigger_lock_warning__subtitle);
        this.warningButton = this.warningWrapper.findViewById(R.id.trigger_lock_warning__button);

        this.progressBar = this.progressWrapper.findViewById(R.id.nfc_progress);
    }

    /**
     * A null listener clears any earlier listener on the view.
     */
    private void showWithClickListener(View view, OnClickListener clickListener){
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(clickListener);
    }

    /**
     * The button is shown only when both text and listener are present; otherwise it is hidden and
     * its old listener cleared. For example, the four-argument WarningInfo has no buttonResId, so
     * the button is hidden.
     */
    private void setupButton(Button button, Integer textResId, OnClickListener clickListener) {
        if (textResId != null && clickListener != null) {
            button.setText(textResId);
            button.setOnClickListener(clickListener);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        }
    }

    /**
     * A resource id wins over literal text, and with both null the view is hidden. ErrorInfo
     * always has null text, and Unauthorized passes a null subtitle id, so its subtitle
     * disappears.
     */
    private void setTextOrHide(TextView textView, Integer textResource, String text) {
        if (textResource != null) {
            textView.setText(textResource);
            textView.setVisibility(View.VISIBLE);
        } else if (text != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void hideBatteryLevels() {
        this.batteryLevel1.setVisibility(View.GONE);
        this.batteryLevel2.setVisibility(View.GONE);
        this.batteryLevel3.setVisibility(View.GONE);
    }

    /**
     * The Double is compared numerically: 3.0 shows level3 and 2.0 shows level2. Any other value
     * of at least 1, such as 1.0, 2.5 or 4.0, shows level1. Below 1, or null, shows none.
     */
    private void showBatteryLevel(Double batteryLevel) {
        hideBatteryLevels();
        if(batteryLevel == null) return;
        if(batteryLevel == 3) { this.batteryLevel3.setVisibility(View.VISIBLE); } else
        if(batteryLevel == 2) { this.batteryLevel2.setVisibility(View.VISIBLE); } else
        if(batteryLevel >= 1) { this.batteryLevel1.setVisibility(View.VISIBLE); }
    }

    /**
     * Show the progress bar.
     */
    public void showProgress() {
        // Also hides the battery indicator, so a level from an earlier result does not linger.
        this.progressWrapper.setVisibility(View.VISIBLE);
        this.errorWrapper.setVisibility(View.GONE);
        this.successWrapper.setVisibility(View.GONE);
        this.warningWrapper.setVisibility(View.GONE);
        hideBatteryLevels();
    }

    /**
     * Show a success message.
     */
    public void showSuccess(Double batteryLevel) {
        // Unlike the error and warning panels, no click listener is set here.
        this.progressWrapper.setVisibility(View.GONE);
        this.errorWrapper.setVisibility(View.GONE);
        this.warningWrapper.setVisibility(View.GONE);

        this.successWrapper.setVisibility(View.VISIBLE);
        this.successIcon.startAnimation(this.statusAnimation);
        showBatteryLevel(batteryLevel);
    }

    /**
     * Its only constructor leaves both text fields null, so error titles and subtitles always come
     * from resource ids. userCommandResults is the one mutable field and stays null unless set.
     */
    public static class ErrorInfo {
        private final Integer titleResId;
        private final String titleText;
        private final Integer subtitleResId;
        private final String subtitleText;
        private final OnClickListener clickListener;
        private final Double batteryWarnLevel;
        private List<UserCommandResult> userCommandResults = null;

        public ErrorInfo(Integer titleResId, Integer subtitleResId, OnClickListener clickListener, Double batteryWarnLevel) {
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
            this.titleText = null;
            this.subtitleText = null;
            this.clickListener = clickListener;
            this.batteryWarnLevel = batteryWarnLevel;
        }

        public Double getBatteryWarnLevel() {
            return batteryWarnLevel;
        }

        public void setUserCommandResults(List<UserCommandResult> userCommandResults) {
            this.userCommandResults = userCommandResults;
        }
    }

    /**
     * Each constructor fills every final field. The first has no button, the second adds a button
     * with its own listener, and the third takes literal text instead of resource ids.
     */
    public static class WarningInfo {
        private final Integer titleResId;
        private final String titleText;
        private final Integer subtitleResId;
        private final String subtitleText;
        private final OnClickListener clickListener;
        private final Integer buttonResId;
        private final OnClickListener buttonClickListener;
        private final Double batteryWarnLevel;

        public WarningInfo(Integer titleResId, Integer subtitleResId, OnClickListener clickListener, Double batteryWarnLevel) {
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
            this.clickListener = clickListener;
            this.buttonResId = null;
            this.batteryWarnLevel = batteryWarnLevel;
            this.buttonClickListener = null;
            this.titleText = null;
            this.subtitleText = null;
        }

        public WarningInfo(Integer titleResId, Integer subtitleResId, Integer buttonResId, OnClickListener clickListener, OnClickListener buttonClickListener, Double batteryWarnLevel) {
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
            this.buttonResId = buttonResId;
            this.clickListener = clickListener;
            this.buttonClickListener = buttonClickListener;
            this.batteryWarnLevel = batteryWarnLevel;
            this.titleText = null;
            this.subtitleText = null;
        }

        public WarningInfo(String titleText, String subtitleText, OnClickListener clickListener, Double batteryWarnLevel) {
            this.titleResId = null;
            this.subtitleResId = null;
            this.titleText = titleText;
            this.subtitleText = subtitleText;
            this.clickListener = clickListener;
            this.buttonResId = null;
            this.buttonClickListener = null;
            this.batteryWarnLevel = batteryWarnLevel;
        }

        public Double getBatteryWarnLevel() {
            return batteryWarnLevel;
        }
    }

    /**
     * Show an error message.
     */
    public void showError(ErrorInfo data) {
        this.progressWrapper.setVisibility(View.GONE);
        this.successWrapper.setVisibility(View.GONE);
        this.warningWrapper.setVisibility(View.GONE);

        // The click listener is replaced on each call, and a null one clears the previous
        // listener.
        showBatteryLevel(data.getBatteryWarnLevel());
        showWithClickListener(this.errorWrapper, data.clickListener);
        setTextOrHide(this.errorTitle, data.titleResId, data.titleText);
        setTextOrHide(this.errorSubtitle, data.subtitleResId, data.subtitleText);

        // A new adapter is built on every call with a non-null list; null hides the list.
        if(data.userCommandResults == null) {
            this.userCommandResultList.setVisibility(View.GONE);
        }
        else {
            UserCommandResultAdapter adapter = new UserCommandResultAdapter(this.getContext(), data.userCommandResults);
            this.userCommandResultList.setAdapter(adapter);
            this.userCommandResultList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show a warning, with a button if one is given.
     */
    public void showWarning(WarningInfo data) {
        this.progressWrapper.setVisibility(View.GONE);
        this.errorWrapper.setVisibility(View.GONE);
        this.successWrapper.setVisibility(View.GONE);
        showBatteryLevel(data.getBatteryWarnLevel());

        showWithClickListener(this.warningWrapper, data.clickListener);
        setTextOrHide(this.warningTitle, data.titleResId, data.titleText);
        setTextOrHide(this.warningSubtitle, data.subtitleResId, data.subtitleText);
        // The button is reset on every call, so a button from an earlier warning does not carry
        // over.
        setupButton(this.warningButton, data.buttonResId, data.buttonClickListener);
    }

    /**
     * The (Context, AttributeSet) constructor is the one layout inflation calls; child lookup
     * happens later, in onFinishInflate.
     */
    public TriggerLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
