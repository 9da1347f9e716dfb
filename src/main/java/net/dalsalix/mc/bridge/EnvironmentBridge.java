/*
 * Gives the web interface two synchronous actions. One returns the environment object supplied at
 * construction; the other returns the locale that the device state provider reports on each call.
 */
package net.dalsalix.mc.bridge;

import net.dalsalix.mc.ble2.DeviceStateProvider;
import net.dalsalix.mc.model.WebAppEnvironment;

public class EnvironmentBridge extends ActionDispatcher {
    private final WebAppEnvironment environment;

    private static final String TAG = "g";


    public EnvironmentBridge(WebAppEnvironment environment, DeviceStateProvider deviceStateProvider) {
        this.environment = environment;

        this.registerSyncAction("load_environment", this::getEnvironment);
        this.registerSyncAction("action__get_locale", deviceStateProvider::getLocale);
    }


    /**
     * Takes the command context so that it matches the context-taking overload of
     * registerSyncAction, and always returns the one stored instance.
     */
    private WebAppEnvironment getEnvironment(CommandContext ctx) {
        return this.environment;
    }
}
