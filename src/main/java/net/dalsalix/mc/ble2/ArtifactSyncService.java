/*
 * Declares the contract for syncing encrypted per-user artifacts with a remote peer: loading
 * artifacts for a user, running a command through a caller-supplied executor with a list of push
 * handlers, and choosing push handlers for a set of artifacts. The nested interfaces split the
 * work into parsing and storing pushes, decrypting packet groups and running commands
 * asynchronously. UserArtifacts pairs a user with a pending result.
 */
package net.dalsalix.mc.ble2;

import java.util.List;

import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.protocol.KeyResolver;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.BaseMessage;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.m.message.Packet;
import net.dalsalix.mc.m.session.SessionState;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.User;

public interface ArtifactSyncService {

  /**
   * processPushMessage returns per-user pending results, carried as UserArtifacts, for one payload
   * and session state.
   */
  interface PushHandler {
    List<PushPackage> parsePushPackages(byte[] payload);
    List<UserArtifacts> processPushMessage(byte[] payload, Long remoteSequence, SessionState exchange, CancellationToken cancellationToken);
    void storeArtifacts(User user, CryptArtifacts artifacts);
    void acknowledge(byte[] payload);
  }

  interface PackageHandler {
    KeyResolver getSource();
    Object handleResults(List<? extends Packet> c3ValuePairs);
    /**
     * May throw ProtocolException; maxSequence is a boxed Integer, so callers can pass null.
     */
    List<byte[]> decryptArtifacts(SessionState exchange,
                                  Integer maxSequence) throws ProtocolException;
    void reset();
  }

  interface ArtifactGroups {
    List<PackageHandler> getArtifactGroups();
  }

  interface CommandExecutor {
    /**
     * Receives the handlers for the user's artifacts and completes asynchronously with a per-user
     * result.
     */
    Promise<CommandResult.UserCommandResult> executeCommandAsync(SessionState exchange,
                                                                 User user,
                                                                 List<? extends PackageHandler> artifacts,
                                                                 CancellationToken cancellationToken);
  }

  interface CommandOutcome {
    CryptArtifacts getArtifacts();
    CommandResult.UserCommandResult getResult();
  }

  TaggedItem loadArtifacts(int userId,
                           BaseMessage remoteSequence) throws ProtocolException;

  Promise<CommandResult> executeCommand(CommandExecutor callback,
                                        SessionState exchange,
                                        BaseMessage remoteSequence,
                                        List<PushHandler> pushHandlers,
                                        CancellationToken cancellationToken);

  List<PushHandler> getPushHandlers();

  List<PushHandler> getPushHandlersFor(CryptArtifacts artifacts);

  class UserArtifacts {

    /**
     * Immutable pair of artifacts and a validity flag, the value a UserArtifacts promise completes
     * with.
     */
    public static class ArtifactHolder {

      private final CryptArtifacts artifacts;
      private final boolean valid;

      public ArtifactHolder(CryptArtifacts artifacts, boolean valid) {
        this.artifacts = artifacts;
        this.valid = valid;
      }

      public CryptArtifacts getArtifacts() {
        return artifacts;
      }

      public boolean isValid() {
        return valid;
      }
    }

    /**
     * Set only in the constructor; the promise it holds may still be pending when read.
     */
    private User user;
    private Promise<ArtifactHolder> resultFuture;

    public UserArtifacts(User user, Promise<ArtifactHolder> resultFuture) {
      this.user = user;
      this.resultFuture = resultFuture;
    }

    public User getUser() {
      return user;
    }

    public Promise<ArtifactHolder> getResultFuture() {
      return resultFuture;
    }
  }
}
