package net.dalsalix.mc.ui;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Observable;

/**
 * Provides access to information about the current user.
 */
public interface UserSession {
    /**
     * The current user.
     */
    User getUser();

    /**
     * The name of the current user.
     */
    String getUserName();

    /**
     * Observable for changes of the user object.
     */
    Observable<User> getUserObservable();

    /**
     * Observable for changes of the user name.
     */
    Observable<String> getUserNameObservable();

    /**
     * Fetches the current user.
     * @return Promise of the current user.
     */
    Promise<User> fetchUser(boolean force, CancellationToken cancellationToken);

    /**
     * Updates the user object.
     */
    Void onUserChanged(User user);

    /**
     * Updates the user name.
     */
    Void onNameChanged(String name);
}
