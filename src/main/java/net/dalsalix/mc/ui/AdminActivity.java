/*
 * Admin screen for a lock. It shows either a bind or an unbind button according to the "isBound"
 * extra, opens the set-time screen, and lists custom commands. The constructor's command source
 * calls getLockStatus, and its result reaches onCommandCompleted, which keeps the result and fills
 * the adapter. Tapping a row builds a CustomCommandRequest from that stored result and the tapped
 * element, then opens SimpleCommandResultActivity to run it. The bind and unbind flows are started
 * for a result and close this screen when they return RESULT_OK.
 */
package net.dalsalix.mc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.dalsalix.app.R;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.LockCommandService;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.locksync.UnbindLockRelayCommand;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.m.message.CustomCommands;
import net.dalsalix.mc.m.message.Element;
import net.dalsalix.mc.util.Log2;

public class AdminActivity extends ResultListActivity<CustomCommands.CustomCommandsResult>
{
    private static final String logTag = AdminActivity.class.getSimpleName();

    /**
     * Request codes let onActivityResult recognise the bind and unbind flows; both are handled the
     * same way.
     */
    private final static int bindLockRequestCode = 1001;
    private final static int unbindLockRequestCode = 1002;
    private ListView commandList = null;

    private ArrayAdapter<Element> commandAdapter = null;
    private CustomCommands.CustomCommandsResult commandsResult = null;

    public static String lockType = "lock";


    /**
     * Strategy handed to SimpleCommandResultActivity: it shows label as the command text and sends
     * updateAdminSettings with the stored flags and ids, passing null as the fifth argument.
     */
    private final static class CustomCommandRequest extends SimpleCommandResultActivity.TextCommandStrategy {

        private final String label;
        private final boolean unauthenticated;
        private final int commandId;
        private final int targetId;

        public CustomCommandRequest(String label, boolean unauthenticated, int commandId, int targetId)
        {
            this.label = label;
            this.unauthenticated = unauthenticated;
            this.commandId = commandId;
            this.targetId = targetId;
        }

        protected Integer getRequestCode() {
            return 0;
        }

        @Override
        public String getCommandText() {
            return label;
        }

        @Override
        public Promise<CommandResult> createCommand(Context context, LockCommandService commands, MessageExchange token, CancellationToken ct) {

            return commands.updateAdminSettings(token, unauthenticated, commandId, targetId, null, ct);
        }
    }

    /**
     * The strategy loads the custom command list, which is delivered to onCommandCompleted.
     */
    public AdminActivity() {

        super(new ResultListActivity.CommandSource<CustomCommands.CustomCommandsResult>() {

            @Override
            public Promise<CustomCommands.CustomCommandsResult> createCommand(Context context, LockCommandService commands, MessageExchange token, CancellationToken ct) {

                return commands.getLockStatus(token, ct);
            }
        });
    }

    /**
     * The flag goes in as a boolean extra that onCreate reads back as a Boolean; an intent without
     * it hides both buttons.
     */
    public static Intent createIntent(Context packageContext, boolean isBound) {

        Intent intent = new Intent(packageContext, AdminActivity.class);
        intent.putExtra("isBound", isBound);
        return intent;
    }

    private static void doNothing(DialogInterface dialog, int id) {

    }

    /**
     * The dialog and button id are ignored; the unbind request code routes the result to
     * onActivityResult.
     */
    private void startForResult(Intent activityIntent, DialogInterface dialog, int id) {

        startActivityForResult(activityIntent, unbindLockRequestCode);
    }

    @SuppressWarnings("WeakerAccess")
    public void onBindClick(View view) {

        Intent intent = MainWebViewActivity.createRegisterIntent(this);
        // Starts the register screen in a new task and clears any existing task for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivityForResult(intent, bindLockRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only the bind and unbind codes are handled. RESULT_OK from either one finishes this
        // screen, and any other result leaves it open.
        switch (requestCode) {

            case bindLockRequestCode:
            case unbindLockRequestCode:
                if (resultCode == RESULT_OK) {
                    finish();
                }

                break;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void onSetTimeClick(View view) {

        Intent intent = new Intent(this, SetTimeActivity.class);
        startActivity(intent);
    }

    @SuppressWarnings("WeakerAccess")
    public void onUnbindClick(View view) {

        // The unbind intent is built up front, but only the dialog's yes button starts it; no does
        // nothing.
        final Intent activityIntent = SyncLockActivity.createIntent(this, new UnbindLockRelayCommand());

        new AlertDialog.Builder(this)
                .setMessage(R.string.admin_unbind_warning_message)
                .setTitle(R.string.admin_unbind_warning_title)
                .setPositiveButton(android.R.string.yes, (dialog, id) -> this.startForResult(activityIntent, dialog, id))
                .setNegativeButton(android.R.string.no, AdminActivity::doNothing)
                .setIcon(android.R.drawable.stat_sys_warning)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        Boolean isBound = (Boolean) getIntent().getSerializableExtra("isBound");

        Button bindButton = findViewById(R.id.admin_bind);
        Button unbindButton = findViewById(R.id.admin_unbind);
        TextView lockTime = findViewById(R.id.admin_locktime);
        lockTime.setText(R.string.admin_time_not_avialable);
        getActionBar().setTitle(getString(R.string.admin_activity_title));

        // equals on the Boolean constants treats a null extra as neither true nor false, so a
        // missing flag hides both buttons.
        bindButton.setVisibility(Boolean.FALSE.equals(isBound) ? View.VISIBLE : View.GONE);
        unbindButton.setVisibility(Boolean.TRUE.equals(isBound) ? View.VISIBLE : View.GONE);

        commandList = findViewById(R.id.admin_customCommands);

        // getView is overridden so rows show Element.getName() instead of the element's
        // toString().
        commandAdapter = new ArrayAdapter<Element>(this, R.layout.admin_command_item, R.id.command_text){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows show Element.getName() for the element at this position; the text view is
                // reused from the inflated row.
                Element command = commandAdapter.getItem(position);
                ViewGroup listItem = (ViewGroup) super.getView(position, convertView, parent);
                TextView text = listItem.findViewById(R.id.command_text);
                text.setText(command.getName());

                return listItem;
            }
        };

        commandList.setOnItemClickListener((parent, view, position, id) -> onCommandItemClick(parent, view, position, id));

        // The list stays hidden until onCommandCompleted receives a non-empty command list.
        commandList.setVisibility(View.GONE);
        commandList.setAdapter(commandAdapter);
    }

    private void onCommandItemClick(AdapterView<?> parent, View view, int position, long id) {

        Element command = commandAdapter.getItem(position);
        executeCommand(command);
    }

    private void executeCommand(Element command) {

        try {

            if (command == null) {
                return;
            }

            if (commandsResult == null) {
                return;
            }

            // Only Unauthenticated and OwnerMode elements run. Any other mode returns without
            // starting anything.
            boolean unauthenticated = false;

            switch (command.getMode()) {
                case Unauthenticated:
                    unauthenticated = true;
                    break;
                case OwnerMode:
                    unauthenticated = false;
                    break;
                default:
                    return;
            }

            // The command id comes from the whole result's getCount and the target id from the
            // tapped element's getCounter. Both reach updateAdminSettings unchanged.
            int commandId = commandsResult.getCount();
            int objectId = command.getCounter();
            String label = getResources().getString(R.string.custom_command_tap_text);

            CustomCommandRequest request = new CustomCommandRequest(label, unauthenticated, commandId, objectId);

            Intent activityIntent = SimpleCommandResultActivity.createIntent(this, request);
            startActivity(activityIntent);
        }
        catch (Exception e) {
            Log2.error(logTag, "Couldn't execute command.", e);
        }
    }

    /**
     * If loading failed, get() throws and the error is logged, so the previous list and stored
     * result stay. A null entry list also returns before anything is cleared. Otherwise the
     * adapter is cleared and the result stored. Only non-null entries whose isVerified is false
     * are added. Example: entries [A verified, null, B unverified] leave the list visible with
     * just B. If every entry is verified, the list stays visible with no rows.
     */
    @Override
    protected void onCommandCompleted(MessageExchange token, Result<? extends CustomCommands.CustomCommandsResult> result) {

        try {

            CustomCommands.CustomCommandsResult res = result.get();
            List<Element> commands = res.getEntries();
            if (commands == null) return;

            commandAdapter.clear();
            commandsResult = res;
            commandList.setVisibility(View.GONE);

            if (!commands.isEmpty()) {
                commandList.setVisibility(View.VISIBLE);

                for (Element c : commands) {
                    if (c != null && !c.isVerified())
                    {
                        commandAdapter.add(c);
                    }
                }
            }
        }
        catch (Exception e) {
            Log2.error(logTag, "Couldn't read custom lock commands.", e);
        }
    }
}
