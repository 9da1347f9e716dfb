package net.dalsalix.mc.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.Log2;

public class SimulateAdminCardActivity extends CommandResultActivity
{
    private static final String logTag = SimulateAdminCardActivity.class.getName();

    /**
     * Written only by parseAdminCardIntent and read only by the strategy's createCommand.
     */
    private CryptArtifacts cryptArtifacts;

    public SimulateAdminCardActivity()
    {
        // The strategy reads the instance field cryptArtifacts, and Java does not allow it to be
        // created inside the super(...) call before this exists, so it is set right after.
        super(null);
        // Toggles the admin mode using the crypt artifacts parsed from the intent.
        setCommandProvider(new CommandResultActivity.CommandStrategy()
        {
            @Override
            public Promise<CommandResult> createCommand(Context context,
                                                  LockCommandService cmd,
                                                  MessageExchange exchange,
                                                  CancellationToken cancellationToken)
            {
                // cryptArtifacts is read when the command is built, so it holds the value from the
                // most recent successful parse.
                return cmd.setLockMode(exchange, cryptArtifacts, TkLockMode.Admin, AdminModeOperationType.Toggle, cancellationToken);
            }

            @Override
            protected Integer getDelayMillis() {
                return 0;
            }
        });
    }

    /**
     * Returns true only if the intent has data with scheme "tpky", host "adminCard" and a "d"
     * query value that parses as CryptArtifacts; every other case returns false and leaves
     * cryptArtifacts untouched.
     */
    private boolean parseAdminCardIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null)
            return false;

        String scheme, host, adminCardDataString;
        // Android's Uri.getQueryParameter throws for opaque URIs, so those are logged and rejected
        // here.
        try {
            scheme = data.getScheme();
            host = data.getHost();
            adminCardDataString = data.getQueryParameter("d");
        } catch (Exception ex) {
            Log2.warn(logTag, "Couldn't parse intent.", ex);
            return false;
        }

        // Calling equals on the literal also rejects a null scheme or host without a separate
        // check.
        if (!"tpky".equals(scheme))
            return false;

        if (!"adminCard".equals(host))
            return false;

        try {
            // If "d" is absent the value is null; any exception fromJson3 throws is logged and
            // gives false.
            cryptArtifacts = JsonSerialization.fromJson3(adminCardDataString, CryptArtifacts.class);
            return true;
        } catch (Exception ex) {
            Log2.error(logTag, "Couldn't parse crypt artifacts.", ex);
            return false;
        }
    }

    @Override
    protected void onCommandResult(CommandResult commandResult)
    {
        // Example: isAdminMode() false gives isChangeToAdmin true, so Ok shows
        // simulate_admin_enabled and WrongLockMode shows simulate_wrong_mode_normal.
        boolean isChangeToAdmin = !commandResult.isAdminMode();

        int resourceId = 0;

        switch (commandResult.getCommandResultCode())
        {
            case Ok:
                resourceId = isChangeToAdmin ? R.string.simulate_admin_enabled : R.string.simulate_admin_disabled;
                break;

            case LockCommunicationError:
                Toast.makeText(this, R.string.nfc_error_detail_lock_communication_error, Toast.LENGTH_LONG).show();
                // Shows its own toast and returns, skipping the shared toast below.
                return;

            case LockVersionTooOld:
                resourceId = R.string.nfc_error_detail_lock_too_old;
                break;

            case LockVersionTooYoung:
                resourceId = R.string.nfc_error_detail_lock_too_young;
                break;

            case WrongLockMode:
                resourceId = isChangeToAdmin ? R.string.simulate_wrong_mode_normal : R.string.simulate_wrong_mode_admin;
                break;

            default:
                // Codes not listed show no toast at all.
                return;
        }

        if (resourceId != 0)
            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void handleNewTag(Intent intent)
    {
        // The parse result is ignored, so the base class handles the tag even when parsing failed.
        parseAdminCardIntent(intent);
        super.handleNewTag(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simulate_admin);
    }
}
