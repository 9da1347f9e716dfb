/*
 * Wraps another executor so that a 401 response triggers one re-authentication through the
 * session's reauthenticator. If that succeeds, the same request object is sent once more through
 * the same delegate. Other statuses pass through unchanged, and a failed re-authentication hands
 * back the original 401 response. The retried response is returned as it comes, so a second 401
 * leads to no further attempt.
 */
package net.dalsalix.mc.http;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.AsyncException;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.async.Result;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;

public class AuthRetryExecutor implements AsyncRequestExecutor
{
    private static final String TAG = AuthRetryExecutor.class.getSimpleName();
    private final AsyncRequestExecutor delegate;
    private final UserSession.Reauthenticator reauthenticator;
    

    public AuthRetryExecutor(AsyncRequestExecutor delegate, UserSession session)
    {
        this.delegate = delegate;
        this.reauthenticator = session.getReauthenticator();
    }

    @Override
    public Promise<Response> executeRequestAsync(RestRequest request,
        CancellationToken cancellationToken)
    {
        return delegate.executeRequestAsync(request, cancellationToken).
            handleCompose(r -> handleResponse(cancellationToken, request, r));
    }
    
    private Promise handleResponse(CancellationToken cancellationToken, RestRequest request, Result r) throws AsyncException {
        // A failure of the delegate's promise surfaces here through r.get(); only a delivered
        // Response reaches the status check.
        Response response = (Response) r.get();
        if (response.getStatusCode() == 401)
        {
            return ((Promise) reauthenticator.invoke(cancellationToken)).
                handleCompose((Function<Result, Promise, Exception>) reauthFuture -> retryIfAuthorized(response, request, cancellationToken, reauthFuture));
        }

        return Async.completedWith(response);
    }

    private Promise retryIfAuthorized(Response response, RestRequest request, CancellationToken cancellationToken, Result reauthFuture) throws AsyncException {

        Boolean reauthenticated = (Boolean) reauthFuture.get();
        // A null result counts the same as false and returns the first 401 response instead of
        // retrying.
        if (reauthenticated != null && reauthenticated.booleanValue())
        {
            return delegate.executeRequestAsync(request, cancellationToken);
        } else {
            Log2.error(TAG, "executeRequestAsync: re authentication failed");
            return Async.completedWith(response);
        }
    }
}
