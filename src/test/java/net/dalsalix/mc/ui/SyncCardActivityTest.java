package net.dalsalix.mc.ui;

import static net.dalsalix.testing.Await.await;
import static net.dalsalix.testing.Await.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.dalsalix.app.App;
import net.dalsalix.app.R;
import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.ui.command.Command;
import net.dalsalix.mc.ui.command.DeleteAccessKeyCommand;
import net.dalsalix.mc.ui.command.EraseCommand;
import net.dalsalix.mc.ui.command.NfcCommand;
import net.dalsalix.stub.backend.BackendStandIn;
import net.dalsalix.stub.card.CardRelay;
import net.dalsalix.stub.card.NfcCard;
import net.dalsalix.stub.card.ShadowType4IsoDep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowType4IsoDep.class)
public class SyncCardActivityTest {

    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private BackendStandIn backend;
    private App app;
    private String owner;
    private String lock;

    @Before
    public void signIn() throws Exception {
        backend = new BackendStandIn(18080, "dalsalix").start();
        CardRelay.install(backend);
        owner = backend.addOwner(backend.addUser("com.google", "google:ann@example.com", "ann@example.com"), "Ann");
        lock = backend.addLock(owner, "AQID", "t1", "Door", 1);
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("com.nxp.mifare", true);
        await(app.getTagService().logon(new Identity("com.google", "google:ann@example.com"), null, NoCancellation.token));
        app.getScreenFactory().onNameChanged(owner);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private NfcCard card(String cardId) {
        return new NfcCard(UID, app.getString(R.string.tk_tapkey_card_uri) + "BBEiM0RVZg", cardId);
    }

    private BoundCard bound(String cardId) {
        return new BoundCard(cardId, Base64.encodeToString(UID, Base64.NO_WRAP), null, owner, null, null, null, null, null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The card screen a tap on the launcher opens. */
    private ActivityController<SyncCardActivity> tapOnLauncher(NfcCard card) {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, card.tapIntent()).setup().get();
        return Robolectric.buildActivity(SyncCardActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** Idles until the screen finishes, taking the card away when the screen asks for that. */
    private void runToEnd(Activity screen, NfcCard card) throws InterruptedException {
        idleUntil(() -> {
            String shown = text(screen, R.id.main_text);
            if (shown.equals(app.getString(R.string.card_read_remove_title)) || shown.equals(app.getString(R.string.read_state__card_remove__heading))) {
                card.setPresent(false);
            }
            return screen.isFinishing();
        });
        card.setPresent(true);
    }

    /** A command from the web app: its screen opens, then the card is tapped. */
    private void run(Command command, NfcCard card) throws InterruptedException {
        ActivityController<SyncCardActivity> screen = Robolectric.buildActivity(SyncCardActivity.class,
                SyncCardActivity.createIntent(app, command)).setup();
        screen.newIntent(card.tapIntent());
        runToEnd(screen.get(), card);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void aTappedBlankCardIsBoundAndAfterwardsSyncsItsKeys() throws Exception {
        NfcCard card = card(null);
        SyncCardActivity screen = tapOnLauncher(card).get();
        runToEnd(screen, card);
        assertEquals(owner, backend.card(card.getCardId()).get("ownerAccountId").getAsString());
        assertEquals(EditCardWebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        String key = backend.addCardGrant(owner, card.getCardId(), lock);
        runToEnd(tapOnLauncher(card).get(), card);
        assertEquals(Collections.singletonList(key), card.getKeys());
    }

    @Test
    public void aKeyAddedInTheAppGoesOntoTheCardAndIsRemovedAgain() throws Exception {
        String cardId = backend.addCard(owner, UID, "Front door");
        NfcCard card = card(cardId);

        run(new NfcCommand(0, bound(cardId), new ArrayList<>(Collections.singletonList(
                new Grant(null, lock, null, new Date(), null, null, null, null))), false), card);
        assertEquals(1, card.getKeys().size());
        assertEquals(backend.cardGrantIds(cardId), card.getKeys());

        run(new DeleteAccessKeyCommand(0, bound(cardId),
                new Grant(card.getKeys().get(0), lock, null, null, null, null, cardId, null), false), card);
        assertEquals(Collections.emptyList(), backend.cardGrantIds(cardId));
        assertEquals(Collections.emptyList(), card.getKeys());
    }

    @Test
    public void erasingTheCardDropsItsKeysAndKeepsItBound() throws Exception {
        String cardId = backend.addCard(owner, UID, "Front door");
        backend.addCardGrant(owner, cardId, lock);
        NfcCard card = card(cardId);

        run(new EraseCommand(0, bound(cardId), false), card);
        assertEquals(owner, backend.card(cardId).get("ownerAccountId").getAsString());
        assertEquals(Collections.emptyList(), backend.cardGrantIds(cardId));
        assertEquals(Collections.emptyList(), card.getKeys());
    }

    @Test
    public void aCardLostMidwayIsAskedForAgainAndTheSyncCompletes() throws Exception {
        String cardId = backend.addCard(owner, UID, null);
        String key = backend.addCardGrant(owner, cardId, lock);
        NfcCard card = card(cardId);
        card.leaveAfter(4);

        ActivityController<SyncCardActivity> screen = tapOnLauncher(card);
        idleUntil(() -> !card.isPresent() && text(screen.get(), R.id.main_text).equals(app.getString(R.string.card_sync_representcard_title)));
        card.setPresent(true);
        screen.newIntent(card.tapIntent());
        runToEnd(screen.get(), card);
        assertEquals(Collections.singletonList(key), card.getKeys());
    }

    @Test
    public void aCardTheBackendDoesNotKnowShowsThatError() throws Exception {
        SyncCardActivity screen = tapOnLauncher(card("c999")).get();
        idleUntil(() -> text(screen, R.id.sub_text).equals(app.getString(R.string.tk_validityerror_unknowncard)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCardTappedOnTheLockScreenShowsItsState() throws Exception {
        NfcCard card = card(backend.addCard(owner, UID, "Front door"));
        Intent read = SyncLockActivity.createIntent(app, new ReadLockRelayCommand()).putExtras(card.tapIntent());
        Activity lockScreen = Robolectric.buildActivity(SyncLockActivity.class, read).setup().get();
        runToEnd(lockScreen, card);

        Activity state = Robolectric.buildActivity(CardStateActivity.class, shadowOf(lockScreen).getNextStartedActivity()).setup().get();
        assertEquals("04112233445566", text(state, R.id.nfc_state_card_uid));
        assertEquals(View.VISIBLE, state.findViewById(R.id.nfc_state_card_button).getVisibility());
    }
}
