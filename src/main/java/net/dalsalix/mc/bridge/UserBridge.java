/*
 * Maps user and owner operations of a UserSession controller onto web actions. Fetching the
 * current user is asynchronous and cancellable. Reading the owner, setting the owner and setting
 * the user are synchronous. Two observables push user changes and owner changes. The static
 * helpers read their arguments from the command context before delegating.
 */
package net.dalsalix.mc.bridge;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.ui.UserSession;

public class UserBridge extends ActionDispatcher {

    /**
     * The first context object is treated as the owner id, and whatever onNameChanged returns
     * becomes the reply.
     */
    private static Void setCurrentOwner(UserSession controller, CommandContext ctx) {
        String ownerId = ctx.getFirstObject(String.class);
        return controller.onNameChanged(ownerId);
    }

    private static Promise getCurrentUser(UserSession controller, CommandContext ctx, CancellationToken ct) {
        Boolean includeVolatile = ctx.getFirstObject(Boolean.class);
        // A missing Boolean argument counts as false before fetchUser is called.
        return controller.fetchUser(includeVolatile == null ? false : includeVolatile, ct);
    }

    private static Void setCurrentUser(UserSession controller, CommandContext ctx) {
        User u = ctx.getFirstObject(User.class);
        return controller.onUserChanged(u);
    }

    public UserBridge(UserSession controller) {
        this.registerAsyncAction("action__get_current_user", (c,t) -> getCurrentUser(controller, c, t));
        this.registerSyncAction("action__get_current_owner", controller::getUserName);
        this.registerSyncAction("action__set_current_user", (c) -> setCurrentUser(controller, c));
        this.registerSyncAction("action__set_current_owner", (c) -> setCurrentOwner(controller, c));
        this.registerObservable("action__add_user_changed_observer", controller.getUserObservable());
        this.registerObservable("action__add_owner_changed_observer", controller.getUserNameObservable());
    }
}
