/*
 * Reads, binds and manages access cards through a REST backend and an NFC transceive job runner.
 * readCardContent uploads the card bytes first and then resolves them. bindCard asks the backend
 * once per logged-in user for a bound card, and buildCardContent turns the first match and its
 * grants into CardContent. That content carries a composite id "account;card". establishSession,
 * releaseCard and sendAccessKey split this id again, so they depend on ids built here.
 * parseCardState reuses the same lookup and adds Base64 and hex forms of the raw bytes.
 */
package net.dalsalix.mc.ble2;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tracing.NfcExchangeFactory;
import net.dalsalix.mc.tracing.TransceiveTask;
import net.dalsalix.mc.http.ApiUrls;
import net.dalsalix.mc.http.RequestSender;
import net.dalsalix.mc.http.RestRequest;
import net.dalsalix.mc.util.Callback;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;

public class CardManager implements BleCardProtocol {

  private final static String TAG = "i";

  private final ApiUrls apiClient;
  private final RequestSender requestSender;
  private final UserSession userStore;
  private final GrantRepository grantService;
  private final NfcExchangeFactory jobRunner;

  /**
   * The context parameter is not stored.
   */
  public CardManager(Context context, ApiUrls apiUrls, RequestSender requestSender, UserSession userStore, GrantRepository grantService, NfcExchangeFactory jobRunner) {
    this.apiClient = apiUrls;
    this.requestSender = requestSender;
    this.userStore = userStore;
    this.grantService = grantService;
    this.jobRunner = jobRunner;
  }

  private Promise<CardContent> buildCardContent(final byte[] cardData, final CancellationToken cancellationToken) {
    return bindCard(cardData, cancellationToken).thenCompose(new Function<BoundCard, Promise<CardContent>, RuntimeException>() {
      @Override
      public Promise<CardContent> invoke(final BoundCard card) {
        // No user owns a bound card for these bytes: the result has both flags set and no ids,
        // label, title or keys.
        if (card == null) {
          return Async.completedWith(new CardContent(true, true, null, null, null, null, null, null));
        }
        return grantService.getGrants(card.getOwnerAccountId(), card.getId(), cancellationToken).then(new Function<List<Grant>, CardContent, RuntimeException>() {
          @Override
          public CardContent invoke(List<Grant> grants) {
            List<CardAccessKey> keys = new ArrayList<>();
            // A null grant list gives an empty key list rather than null.
            if (grants != null) {
              for (Grant grant : grants) {
                keys.add(new CardAccessKey(grant.getId(), grant.getBoundLockId(), grant.getValidFrom(), grant.getValidBefore(),
                    grant.getTimeRestrictionIcal()));
              }
            }
            // Composite id, e.g. account "42" and card "7" give "42;7"; the other methods split on
            // ';' to recover both parts.
            final String cardId = card.getOwnerAccountId() + ";" + card.getId();
            return new CardContent(false, false, card.getOwnerAccountId(), card.getId(), card.getLabel(), cardId, card.getTitle(), keys);
            }
        });
      }
    });
  }

  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  @Override
  public String encodeBytes(byte[] bytes) {

    // Two hex characters per byte; an empty array yields an empty string.
    char[] hexChars = new char[bytes.length * 2];

    for (int i = 0; i < bytes.length; i++) {

      // Convert the unsigned value to an integer between 0..255
      int value = bytes[i] & 0xFF;

      // calculate the index to insert this char in
      int charIndex = i * 2;

      // and insert the hexadecimal representation
      hexChars[charIndex] = HEX_DIGITS[value / 16];
      // Worked example: byte 0xAB is -85 as a Java byte and masks to 171, so 171 / 16 = 10 gives
      // 'A' and 171 % 16 = 11 gives 'B'.
      hexChars[charIndex + 1] = HEX_DIGITS[value % 16];
    }
    return new String(hexChars);
  }

  @Override
  public Promise<Void> establishSession(String cardId, String uid, CancellationToken cancellationToken) {
    // Only the account part of the composite id is used; uid is passed to the grant service as it
    // is.
    final String[] cardIdArr = cardId.split(";");
    final String cardOwnerAccountId = cardIdArr[0];

    return grantService.revokeGrant(cardOwnerAccountId, uid, cancellationToken);
  }

  @Override
  public Promise<Void> releaseCard(String cardId, CancellationToken cancellationToken) {
    // Expects "account;card"; an id without ';' makes index 1 throw ArrayIndexOutOfBoundsException
    // before any request is sent.
    final String[] cardIdArr = cardId.split(";");

    final String cardOwnerAccountId = cardIdArr[0];
    final String cardOwnerCardId = cardIdArr[1];

    String url = apiClient.eraseUrl(cardOwnerAccountId, cardOwnerCardId);

    // The response body is read as a String and then discarded.
    return requestSender.sendRequest(url, RestRequest.HttpMethod.POST,
        null, String.class, cancellationToken).toVoid();
  }

  @Override
  public Promise<Void> sendAccessKey(String cardId, CardAccessKey key, CancellationToken cancellationToken) {
    final String[] cardIdArr = cardId.split(";");
    final String cardOwnerAccountId = cardIdArr[0];
    final String cardOwnerCardId = cardIdArr[1];

    // A new grant without an id of its own, tying the key's lock and validity window to the card
    // part of the composite id.
    final Grant grant = new Grant(null,
        key.getLockId(),
        null,
        key.getValidFrom(),
        key.getValidBefore(),
        null,
        cardOwnerCardId,
        key.getTimeRestrictionIcal());

    return grantService.saveGrant(cardOwnerAccountId, grant, cancellationToken);
  }

  @Override
  public Promise<CardState> parseCardState(final byte[] bytes, CancellationToken cancellationToken) {
    return getCardContent(bytes, cancellationToken).then(new Function<CardContent, CardState, RuntimeException>() {
      @Override
      public CardState invoke(final CardContent content) {
        // Base64 without line wraps and upper-case hex of the same bytes; the owned flag is the
        // negation of notOwnedByUser.
        return new CardState(
            Base64.encodeToString(bytes, Base64.NO_WRAP),
            encodeBytes(bytes),
            content.getCardName(),
            content.getCardLabel(), !content.getNotOwnedByUser());
      }
    });
  }

  @Override
  public TransceiveTask<Void> writeCardData(final String ackToken, final byte[] data, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
    // A null token yields a task whose promise has already failed, so no NFC exchange starts.
    if (ackToken == null)
      return TransceiveTask.create(data, Async.failed(new IllegalArgumentException("ownerId must not be null")));
    String url = apiClient.boundCardBindUrl(ackToken, data);
    return jobRunner.sendNfcBytes(data, url, progressCallback, cancellationToken).discardResult();
  }

  @Override
  public TransceiveTask<CardContent> readCardContent(final byte[] data, Callback<Float, RuntimeException> progressCallback, final CancellationToken cancellationToken) {
    // The upload runs first, and the content lookup is chained after it with the same bytes and
    // cancellation token.
    return uploadCard(data, progressCallback, cancellationToken).map(new Function<Void, Promise<CardContent>, RuntimeException>() {
      @Override
      public Promise<CardContent> invoke(Void input) {
        return getCardContent(data, cancellationToken);
      }
    });
  }

  @Override
  public Promise<BoundCard> bindCard(final byte[] cardDataBytes, final CancellationToken cancellationToken) {
    final List<User> users = userStore.getUsers();
    final List<Promise<BoundCard>> results = new ArrayList<>(users.size());

    // One GET per logged-in user, all issued before any result is awaited.
    for (final User user : users) {
      final String uidUrl = apiClient.cardUidsUrl(user.getId(), cardDataBytes);
      final Promise<BoundCard> result = requestSender.sendRequest(uidUrl, RestRequest.HttpMethod.GET, null, BoundCard.class, cancellationToken);
      results.add(result);
    }

    // Results are unwrapped in user order and the first non-null card wins; a result that throws
    // is logged and skipped, and null is returned if none match.
    return Async.allResults(results).then(new Function<List<? extends net.dalsalix.mc.async.Result<? extends BoundCard>>, BoundCard, RuntimeException>() {
      @Override
      public BoundCard invoke(List<? extends net.dalsalix.mc.async.Result<? extends BoundCard>> boundCardResults) {
        for (net.dalsalix.mc.async.Result<? extends BoundCard> boundCardResult : boundCardResults) {
          try {
            final BoundCard boundCard = boundCardResult.get();
            if (boundCard != null) {
              return boundCard;
            }
          } catch (Exception e) {
            Log2.error(TAG, "Couldn't read card data.", e);
          }
        }
        return null;
      }
    });
  }

  /**
   * Sends the raw bytes to the synchronize endpoint through the NFC job runner and drops the
   * result value.
   */
  public TransceiveTask<Void> uploadCard(final byte[] bytes, Callback<Float, RuntimeException> progressCallback, CancellationToken cancellationToken) {
    String url = apiClient.cardsSynchronizeUrl(bytes);
    return jobRunner.sendNfcBytes(bytes, url, progressCallback, cancellationToken).discardResult();
  }

  public Promise<CardContent> getCardContent(final byte[] bytes, CancellationToken ct) {
    return buildCardContent(bytes, ct);
  }

}
