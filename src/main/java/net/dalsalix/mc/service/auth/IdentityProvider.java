/*
 * Declares what each identity provider supports: logging a user out, and refreshing that user's
 * token into a new Identity.
 */
package net.dalsalix.mc.service.auth;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;

public interface IdentityProvider {
    Promise<Void> logOut(User user, CancellationToken cancellationToken);

    Promise<Identity> refreshToken(User user, CancellationToken cancellationToken);
}
