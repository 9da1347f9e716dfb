/*
 * Lists user command results, but shows only results that produce an error message; other rows are
 * set to GONE. Row views are reused through a ViewHolder stored as the view's tag.
 */
package net.dalsalix.mc.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.dalsalix.app.R;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CommandResult.UserCommandResult;
import net.dalsalix.mc.model.CommandResult.UserCommandResult.UserCommandResultCode;
import net.dalsalix.mc.model.User;

/**
 * Used to display a list of {@link UserCommandResult}s.
 */
public class UserCommandResultAdapter extends ArrayAdapter<CommandResult.UserCommandResult> {
    private LayoutInflater inflater;

    public UserCommandResultAdapter(Context context, List<UserCommandResult> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null when the result, its code or its user is null, and for every code except
     * Unauthorized. Unauthorized inserts the user's IpUserName into the
     * nfc_error_user_unauthorized string with String.format.
     */
    private String formatErrorMessage(UserCommandResult result) {
        if (result == null) {
            return null;
        }

        UserCommandResultCode errorCode = result.getUserCommandResultCode();
        if (errorCode == null) {
            return null;
        }

        User user = result.getUser();
        if (user == null) {
            return null;
        }

        String userName = user.getIpUserName();

        switch (errorCode) {
            case Unauthorized:
                return String.format(getContext().getResources().getString(R.string.nfc_error_user_unauthorized), userName);
            default:
                return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserCommandResult action = this.getItem(position);
        String errorMessage = formatErrorMessage(action);

        View v = convertView;
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view. Otherwise the cached holder
        // avoids a new findViewById.
        if (v == null) {
            v = inflater.inflate(R.layout.nfc_user_listview_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.actionText = v.findViewById(R.id.nfc_user_action);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // Visibility is set on every bind because a recycled view may still carry the previous
        // item's state. GONE also removes the row's space.
        if (errorMessage == null) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            viewHolder.actionText.setText(errorMessage);
        }
        return v;
    }

    /**
     * Caches the row's text view lookup for reuse.
     */
    private static class ViewHolder {
        TextView actionText;
    }
}
