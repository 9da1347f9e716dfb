package net.dalsalix.mc.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.io.IOException;

import net.dalsalix.iso7816.Iso7816Channel;
import net.dalsalix.iso7816.NdefTag;
import net.dalsalix.mc.ui.LauncherActivity;
import net.dalsalix.mc.util.ConnectionSupport;
import net.dalsalix.mc.util.Log2;
import net.dalsalix.mc.util.NfcTags;
import net.dalsalix.nfc.apdu.ReverseChannelProcessor;

/**
 * Answers a lock's NFC reader through card emulation. Once the reader has selected AID, it opens a
 * reverse channel on which the app reads the lock's tag; the tag then reaches LauncherActivity as a
 * TkTag, the way a lock tap does.
 *
 * The code doesn't show the app's own AID, so a proprietary one is chosen here: F0 44 4C 53 58 01.
 * res/xml/apdu_service.xml registers the same bytes.
 */
public class TkHostApduService extends HostApduService {

    private static final String logTag = "TkHostApduService";

    private static final byte[] AID = {(byte) 0xF0, 0x44, 0x4C, 0x53, 0x58, 0x01};

    private static int lastTagId;
    private static NdefTag lastTag;

    static {
        // Only the tag of the latest session is handed out; an older TkTag gets the tag-lost
        // fallback.
        NfcTags.registerHandler((tkTag, mode) -> {
            synchronized (TkHostApduService.class) {
                return tkTag.getId() == lastTagId ? lastTag : null;
            }
        });
    }

    private final ReverseChannelProcessor processor = new ReverseChannelProcessor(AID, this::onChannel);

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        return processor.process(commandApdu, this::sendResponseApdu);
    }

    @Override
    public void onDeactivated(int reason) {
        processor.reset(reason);
    }

    private void onChannel(Iso7816Channel channel) {
        // The channel refuses the thread that called process, so the tag is read on another one.
        new Thread(() -> {
            TkTag tkTag;
            try {
                NdefTag tag = ConnectionSupport.asConnection(NfcTags.toTransceiver(channel), channel::deselect);
                synchronized (TkHostApduService.class) {
                    lastTag = tag;
                    tkTag = new TkTag(++lastTagId);
                }
            } catch (IOException e) {
                Log2.error(logTag, "Couldn't read the tag over card emulation.", e);
                return;
            }

            this.startActivity(new Intent(this, LauncherActivity.class)
                .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(TkTag.EXTRA_TK_TAG, tkTag)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }).start();
    }
}
