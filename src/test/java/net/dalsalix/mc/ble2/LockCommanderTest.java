package net.dalsalix.mc.ble2;

import static net.dalsalix.testing.Await.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.dalsalix.mc.async.NoCancellation;
import net.dalsalix.mc.async.Promise;
import net.dalsalix.mc.clock.ClockOffset;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.locksync.ReadLockRelayCommand;
import net.dalsalix.mc.model.locksync.SyncLockResult;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.util.NfcSessionFactory;
import net.dalsalix.mc.util.NfcTags;
import net.dalsalix.stub.card.ShadowType4IsoDep;
import net.dalsalix.stub.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowType4IsoDep.class)
public class LockCommanderTest {

    private static MessageExchange tap(LockStandIn lock) throws Exception {
        return NfcSessionFactory.openSession(new ClockOffset(), NfcTags.fromIntent(lock.tap()), TransportType.NFC_RW);
    }

    private static LockCommander commander() {
        UserSession noUsers = (UserSession) Proxy.newProxyInstance(UserSession.class.getClassLoader(),
                new Class<?>[] {UserSession.class}, (proxy, method, args) -> Collections.emptyList());
        ClockOffset clock = new ClockOffset();
        return new LockCommander(null, null, null, new CryptCommandExecutor(clock, null, noUsers, null),
                (sender, records) -> { }, null, clock, null, null);
    }

    @Test
    public void readingALockGivesItsStateAndAnotherLockIdIsRefused() throws Exception {
        LockStandIn lock = new LockStandIn(new byte[] {1, 2, 3, 4}, 7, "fw", 5);

        SyncLockResult read = await(new ReadLockRelayCommand("AQIDBA==")
                .startCommandAsync(commander(), tap(lock), null, NoCancellation.token));
        assertEquals(ValidityError.Ok, read.getErrorCode());
        assertArrayEquals(lock.getLockId(), read.getLockState().getLockId());
        assertEquals(LockStandIn.PROTOCOL_VERSION, read.getLockState().getProtocolVersionInt());

        SyncLockResult other = await(new ReadLockRelayCommand("BQYHCA==")
                .startCommandAsync(commander(), tap(lock), null, NoCancellation.token));
        assertEquals(ValidityError.DifferentDevice, other.getErrorCode());
    }
}
