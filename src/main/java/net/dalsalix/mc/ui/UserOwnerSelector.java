/*
 * Keeps the selected user and that user's selected owner account ID in SettingsStore, and
 * publishes each change through two subjects. getUser matches the stored user ID against the
 * repository's signed-in users. If none matches, it falls back to the repository's current user
 * and stores that user's ID as a side effect. onUserChanged and fetchUser both bring the owner
 * selection back in line with the user's owner accounts, and onNameChanged is the one place that
 * writes and publishes an owner ID. Owner IDs are stored per user ID, so a user must be resolvable
 * before any owner can be set.
 */
package net.dalsalix.mc.ui;

import java.util.List;

import net.dalsalix.mc.async.Async;
import net.dalsalix.mc.async.CancellationToken;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.ble2.SettingsStore;
import net.dalsalix.mc.model.Owner;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Subject;

/**
 * Stores the current user account and owner account selection in the application settings
 * and publishes changes of the selection.
 */
public class UserOwnerSelector implements UserSession {
    private static final String TAG = "h";

    /**
     * userSubject publishes the user on each successful onUserChanged; ownerIdSubject publishes
     * every owner ID that onNameChanged stores, including null.
     */
    private final Subject<User> userSubject = new Subject<>();
    private final Subject<String> ownerIdSubject = new Subject<>();

    private final net.dalsalix.mc.ble2.UserSession userRepository;
    private final SettingsStore selectionStore;

    public UserOwnerSelector(
            net.dalsalix.mc.ble2.UserSession userRepository,
            SettingsStore selectionStore)
    {
        this.userRepository = userRepository;
        this.selectionStore = selectionStore;
    }

    /**
     * Check that the selected owner account belongs to the user, and change the owner
     * account if necessary.
     */
    private void ensureOwnerSelected(User user) {
        // Reads the owner ID stored for the user that getUser resolves, not for the passed user;
        // if nothing is stored, the selection is left unset.
        String existingOwnerId = this.getUserName();
        if (existingOwnerId == null)
            return;

        if (user.getOwnerAccounts() != null)
        for (Owner account : user.getOwnerAccounts()) {
            if (account.getId().equals(existingOwnerId)) {
                return;
            }
        }

        // The currently selected owner ID is not among the user's owner accounts,
        // so select the first one (if existing)
        List<Owner> updatedOwners = user.getOwnerAccounts();
        // Unlike selectFirstOwner, a user without owner accounts clears the selection here by
        // storing and publishing null.
        if ((updatedOwners == null) || (updatedOwners.size() == 0))
            onNameChanged(null);
        else
            onNameChanged(updatedOwners.get(0).getId());
    }

    private void selectFirstOwner(User user) {
        List<Owner> owners = user.getOwnerAccounts();
        if ((owners == null) || (owners.size() == 0)) {
            // Nothing is stored or published here, so any earlier owner ID for this user stays in
            // settings.
            Log2.error(TAG, "This user has no owner accounts");
        } else {
            onNameChanged(owners.get(0).getId());
        }
    }

    /**
     * Both wrappers let ensureOwnerSelected run as a then step and pass the fetched user through
     * unchanged.
     */
    private User ensureOwnerForCurrentUser(User user) {
        ensureOwnerSelected(user);
        return user;
    }

    private User ensureOwnerForRefreshedUser(User user) {
        ensureOwnerSelected(user);
        return user;
    }

    @Override
    public Void onNameChanged(String name) {
        // Store current owner account ID in settings, and publish:

        User user = this.getUser();
        // Throws rather than store an owner ID under no user, so callers must have a resolvable
        // user first.
        if (user == null)
            throw new IllegalStateException("User must be selected, before owner can be selected");

        selectionStore.setCurrentOwnerId(user.getId(), name);

        ownerIdSubject.publish(name);
        return null;
    }

    @Override
    public Void onUserChanged(User user) {
        // Stores current user account ID in settings, and publish:
        for (User u : this.userRepository.getUsers()) {
            if (u.getId().equals(user.getId())) {
                // The user ID is stored before any owner change so that onNameChanged, through
                // getUser, resolves this same user and stores the owner ID under it. Subscribers
                // see the user published before the owner ID.
                selectionStore.setCurrentUserId(user.getId());
                userSubject.publish(u);

                String currentOwnerId = selectionStore.getCurrentOwnerId(u.getId());

                if (currentOwnerId == null) {
                    this.selectFirstOwner(u);
                } else {
                    boolean foundCurrentOwner = false;

                    if (u.getOwnerAccounts() != null)
                    for (Owner account : u.getOwnerAccounts()) {
                        if (account.getId().equals(currentOwnerId)) {
                            foundCurrentOwner = true;
                            // Re-stores and republishes the stored owner ID even when it is
                            // unchanged, so owner subscribers hear from every user switch.
                            this.onNameChanged(account.getId());
                            break;
                        }
                    }

                    if (!foundCurrentOwner) {
                        this.selectFirstOwner(u);
                    }
                }

                return null;
            }
        }

        // This user isn't signed in
        throw new IllegalStateException("This user is not signed in");
    }

    @Override
    public Promise<User> fetchUser(boolean reload, CancellationToken token) {
        String currentUserId = this.selectionStore.getCurrentUserId();
        if (currentUserId != null) {
            for (User u : this.userRepository.getUsers()) {
                String userId = u.getId();
                // Repository users with a null ID are skipped instead of being compared.
                if ((userId != null) && (userId.equals(currentUserId))) {
                    return userRepository
                            .fetchUser(userId, reload, token)
                            .then(user -> this.ensureOwnerForRefreshedUser(user));
                }
            }
        }

        User user = this.userRepository.getCurrentUser();
        if (user != null) {
            // Storing the ID makes later calls resolve this user through the stored-ID branch
            // above.
            this.selectionStore.setCurrentUserId(user.getId());
            return this.userRepository
                    .fetchUser(user.getId(), reload, token)
                    .then(u -> this.ensureOwnerForCurrentUser(u));
        }

        // With neither a matching stored user nor a current user, the promise completes with null.
        return Async.completedWith(null);
    }

    @Override
    public User getUser() {
        String currentUserId = this.selectionStore.getCurrentUserId();
        if (currentUserId != null) {
            for (User u : this.userRepository.getUsers()) {
                String userId = u.getId();
                if ((userId != null) && (userId.equals(currentUserId)))
                    return u;
            }
        }
        User user = this.userRepository.getCurrentUser();
        if (user != null)
            this.selectionStore.setCurrentUserId(user.getId());
        return user;
    }

    @Override
    public String getUserName() {
        User user = this.getUser();
        if (user == null)
            return null;
        return this.selectionStore.getCurrentOwnerId(user.getId());
    }

    @Override
    public Observable<User> getUserObservable() {
        return userSubject.asObservable();
    }

    @Override
    public Observable<String> getUserNameObservable() {
        return ownerIdSubject.asObservable();
    }
}
