/*
 * Stands in for a lock's NFC reader (a device) that a phone with the app is held to, under
 * Robolectric. It reaches the app's card emulation the way Android's NFC service does: it finds the
 * app's HostApduService and the AID its meta-data registers, has the service created and bound, and
 * sends command APDUs to the messenger that onBind gives, with its own messenger as replyTo for the
 * responses. It SELECTs the AID and sends 74 72 with no data. From then on each response is a
 * request of the phone (the data before 90 00): it goes to the lock's tag (the lock's
 * Type4TagStandIn, see LockStandIn), and the tag's answer goes back as the data of the next 74 72.
 * A response without 90 00 (the phone's 74 D1 that ends the channel, or an error) ends the
 * exchange, a lost tag too; the reader then reports the deactivation to the service.
 */
package net.dalsalix.stub.lock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HexFormat;

import net.dalsalix.iso7816.HexUtils;
import net.dalsalix.stub.card.Type4TagStandIn;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

public class NfcReaderStandIn {

    private final LockStandIn lock;
    private final HandlerThread thread = new HandlerThread("nfc-reader");
    private Messenger service;
    private Messenger replies;
    private Type4TagStandIn tag;
    private boolean channelOpen;

    public NfcReaderStandIn(LockStandIn lock) {
        this.lock = lock;
    }

    /** The phone is held to the reader: the reader binds the app's service and selects its AID. */
    public void hold(Context context) throws Exception {
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        ServiceInfo info = context.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA).serviceInfo;
        byte[] aid = registeredAid(context, info);
        HostApduService apduService = Robolectric.buildService(Class.forName(info.name).asSubclass(HostApduService.class), intent).create().get();
        service = new Messenger(apduService.onBind(intent));
        thread.start();
        Handler handler = new Handler(thread.getLooper(), this::onResponse);
        // The service hands on the message it is handling; across processes the binder would copy it.
        replies = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message response) {
                handler.sendMessage(Message.obtain(response));
            }
        });
        tag = lock.inField();
        send(HexUtils.concat(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, aid));
    }

    private static byte[] registeredAid(Context context, ServiceInfo info) throws Exception {
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), HostApduService.SERVICE_META_DATA)) {
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if ("aid-filter".equals(xml.getName())) {
                    return HexFormat.of().parseHex(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
                }
            }
        }
        throw new IllegalStateException("no AID registered");
    }

    private boolean onResponse(Message message) {
        byte[] response = message.getData().getByteArray(HostApduService.KEY_DATA);
        int length = response.length;
        if (length < 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00) {
            end(HostApduService.DEACTIVATION_DESELECTED);
        } else if (!channelOpen) {
            channelOpen = true;
            send(new byte[] {0x74, 0x72, 0x00, 0x00});
        } else {
            try {
                byte[] answer = tag.transceive(Arrays.copyOf(response, length - 2));
                send(HexUtils.concat(new byte[] {0x74, 0x72, 0x00, 0x00, (byte) answer.length}, answer));
            } catch (IOException e) {
                end(HostApduService.DEACTIVATION_LINK_LOSS);
            }
        }
        return true;
    }

    private void send(byte[] apdu) {
        Message command = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray(HostApduService.KEY_DATA, apdu);
        command.setData(data);
        command.replyTo = replies;
        deliver(command);
    }

    private void end(int reason) {
        deliver(Message.obtain(null, HostApduService.MSG_DEACTIVATED, reason, 0));
        thread.quitSafely();
    }

    private void deliver(Message message) {
        try {
            service.send(message);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
