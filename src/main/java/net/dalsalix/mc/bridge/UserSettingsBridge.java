/*
 * Publishes per-user settings to the web interface. Each setting is wrapped in an accessor, and
 * three actions are registered for it: get, set and add observer, each named with a prefix plus
 * the setting name. Every action reads the user id from the first context argument. The setter
 * also reads the new value from the second argument, deserialized into the setting's value type.
 */
package net.dalsalix.mc.bridge;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import net.dalsalix.mc.cdv.model.UserSettingsRequest;
import net.dalsalix.mc.ble2.OwnerSettings;
import net.dalsalix.mc.ble2.UserSession;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Observable;
import net.dalsalix.mc.util.Pair;

public class UserSettingsBridge  extends ActionDispatcher {

    private final UserSession userRepository;

    /**
     * Binds one setting to a value type; valueType controls how the setter's second argument is
     * deserialized.
     */
    private static class SettingAccessor<TVal> {
        final OwnerSettings.Setting<TVal> valueAccessor;
        final UserSession userRepository;
        final Type requestType;
        final Type valueType;


        private SettingAccessor(OwnerSettings.Setting<TVal> valueAccessor, UserSession userRepository, Type requestType) {
            this.valueAccessor = valueAccessor;
            this.userRepository = userRepository;
            this.requestType = requestType;

            // A Type supplied by the setting is used directly. Otherwise the setting's Class is
            // wrapped in a TypeDescriptor, so valueType is always a Type.
            Pair<Type, Class<TVal>> type2 = this.valueAccessor.getType2();
            if (type2.getFirst() != null) {
                this.valueType = type2.getFirst();
            }
            else {
                this.valueType = new UserSettingsRequest.TypeDescriptor<TVal>(type2.getSecond());
            }
        }

        private TVal getValue(CommandContext ctx) {
            String userId = ctx.getFirstObject(String.class);
            return this.valueAccessor.loadValue(userId);
        }

        @SuppressWarnings("unchecked")
        private Void setValue(CommandContext ctx) {
            String userId = ctx.getFirstObject(String.class);
            // Index 1 holds the value and index 0 the user id. Because of erasure, the cast to
            // TVal performs no runtime check.
            TVal value = (TVal) ctx.getObject(1, this.valueType);

            this.valueAccessor.saveValue(userId, value);
            return null;
        }

        private Observable<Pair<TVal, TVal>> observeValue(CommandContext ctx) {
            String userId = ctx.getFirstObject(String.class);
            return this.valueAccessor.observeChanges(userId);
        }
    }

    /**
     * The raw SettingAccessor parameter lets one helper serve accessors of any value type.
     */
    private static Observable observeSetting(SettingAccessor accessor, CommandContext ctx) {
        return accessor.observeValue(ctx);
    }

    private static Void setSetting(SettingAccessor accessor, CommandContext ctx) {
        return accessor.setValue(ctx);
    }

    private static Object getSetting(SettingAccessor accessor, CommandContext ctx) {
        return accessor.getValue(ctx);
    }

    private <TVal> void registerSetting(String actionName, OwnerSettings.Setting<TVal> valueAccessor) {
        // Every setting receives the same map-of-booleans request type, whatever its own value
        // type is.
        SettingAccessor<TVal> accessor = new SettingAccessor<TVal>(valueAccessor, this.userRepository,
            // Type tagging is needed to call the desired deserialization overloads.
            new TypeToken<UserSettingsRequest<Map<String, Boolean>>>(){}.getType()
        );

        String getterName = "action__usersettings_get__" + actionName;
        // The explicit Function cast selects the context-taking overload of registerSyncAction.
        this.registerSyncAction(getterName, (Function<CommandContext, Object, Exception>)(c) -> getSetting(accessor, c));

        String setterName = "action__usersettings_set__" + actionName;
        this.registerSyncAction(setterName, (Function<CommandContext, Void, Exception>)(c) -> setSetting(accessor, c));

        String observeName = "action__usersettings_add_observer__" + actionName;
        // The double cast turns this into a raw Function, so the raw Observable result fits the
        // generic parameter of registerObservable.
        this.registerObservable(observeName, (Function)(Function<CommandContext, Observable, Exception>)(c) -> observeSetting(accessor, c));
    }

    public UserSettingsBridge(OwnerSettings ownerSettings, UserSession userRepository) {
        this.userRepository = userRepository;

        this.registerSetting("action_manages_locks", ownerSettings.getOwnerLocksSetting());
        this.registerSetting("owner_list", ownerSettings.getOwnerListSetting());
    }
}
