/*
 * Contract for signed-in users: listing them, fetching user info, logging on and off, waiting for
 * pending logons, observing users and re-authenticating.
 */
package net.dalsalix.mc.ble2;

import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.Agreement;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subscribable;

public interface UserSession {

    List<User> getUsers();

    Promise<User> fetchUser(String userId, boolean forceReload, CancellationToken ct);

    Promise<Void> waitForPendingLogons(CancellationToken ct);

    Promise<User> logon(Identity identity, List<Agreement> agreements, CancellationToken ct);

    Promise<User> logonSilently(Identity identity, CancellationToken ct);

    Promise<Void> logoff(User user, CancellationToken ct);

    boolean isLoggedOn();

    User getCurrentUser();

    Observable<User> observeUser();
    Subscribable<User> observeUsers();
    Reauthenticator getReauthenticator();

    /**
     * A function from a cancellation token to a Boolean promise, so a reauthenticator can be
     * passed wherever that Function type is expected.
     */
    interface Reauthenticator extends Function<CancellationToken, Promise<Boolean>, RuntimeException> {
    }
}
