/*
 * Adds credential login to an identity provider, producing an Identity from an identifier and a
 * credential.
 */
package net.dalsalix.mc.service.auth;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.Identity;

public interface LoginIdentityProvider extends IdentityProvider {
    Promise<Identity> logIn(String identifier, String credential, CancellationToken cancellationToken);
}
