package net.dalsalix.app;

import java.net.CookieStore;

import net.dalsalix.mc.ble2.BleCardProtocol;
import net.dalsalix.mc.ble2.CrashReporter;
import net.dalsalix.mc.ble2.ErrorMessageFormatter;
import net.dalsalix.mc.ble2.LockStateListener;

/**
 * Adds to ServiceLocator the services used by the app layer, such as the cookie store that App
 * installs as the default handler.
 */
public interface AppComponent extends ServiceLocator {
    LockStateListener getLinkService();

    BleCardProtocol getDeviceService();

    CrashReporter getConnectionService();

    ErrorMessageFormatter getStorage();

    CookieStore getCookieStore();
}
