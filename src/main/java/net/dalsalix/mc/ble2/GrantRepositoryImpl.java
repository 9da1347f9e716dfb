/*
 * Implements each grant operation as one REST request. It builds the URL with ApiUrls and sends it
 * with RequestSender, passing the caller's cancellation token through.
 */
package net.dalsalix.mc.ble2;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest.HttpMethod;
import net.dalsalix.mc.model.Grant;

public class GrantRepositoryImpl implements GrantRepository {
  private final ApiUrls urlBuilder;
  private final RequestSender requestClient;
  
  public GrantRepositoryImpl(ApiUrls apiUrls, RequestSender requestClient) {
    this.urlBuilder = apiUrls;
    this.requestClient = requestClient;
  }
  
  @Override
  public Promise<List<Grant>> getGrants(String cardId, String accessId, CancellationToken cancellationToken) {
    String boundCardGrantsUrl = this.urlBuilder.boundCardGrantsUrl(cardId, accessId);
    
    // A TypeToken subclass captures the generic type ArrayList<Grant>, which a plain Class cannot
    // express, so the response can be parsed as a list of Grant.
    Type type = new TypeToken<ArrayList<Grant>>() { }.getType();
    
    return this.requestClient.sendRequest(boundCardGrantsUrl, HttpMethod.GET, null, type, cancellationToken);
  }
  
  @Override
  public Promise<Void> saveGrant(String ownerId, Grant grant, CancellationToken cancellationToken) {
    String url = this.urlBuilder.grantsUrl(ownerId);
    
    // The grant is sent as the PUT body. The response is parsed as a Grant and then dropped by
    // toVoid, so callers learn only success or failure.
    return this.requestClient.sendRequest(url, HttpMethod.PUT, grant, Grant.class, cancellationToken)
        .toVoid();
  }
  
  @Override
  public Promise<Void> revokeGrant(String ownerId, String credentialId, CancellationToken cancellationToken) {
    String url = this.urlBuilder.deleteGrantUrl(ownerId, credentialId);
    
    // Revocation is a POST with no body to the URL from deleteGrantUrl. The reply is read as a
    // String and discarded.
    return this.requestClient.sendRequest(url, HttpMethod.POST, null, String.class, cancellationToken)
        .toVoid();
  }
}
