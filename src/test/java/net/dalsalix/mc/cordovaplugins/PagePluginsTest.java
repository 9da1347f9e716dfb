package net.dalsalix.mc.cordovaplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;
import java.util.Map;

import net.dalsalix.mc.ui.MainWebViewActivity;
import net.dalsalix.stub.backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plugins that answer from the app itself, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest extends PageTest {


    @Test
    public void loadEnvironmentGivesTheBackendAndTenant() throws Exception {
        PageCalls.Reply reply = page.result(page.exec("EnvironmentPlugin", "load_environment", "[]"));
        JSONObject environment = new JSONObject(reply.payload);
        assertEquals("Android", environment.getString("platform"));
        assertEquals("dalsalix", environment.getString("tenantId"));
        assertTrue(environment.getString("apiBaseUrl").startsWith(backend.getBaseUri()));
    }

    @Test
    public void aSetValueIsReadBackAndTheConfigListsIt() throws Exception {
        assertEquals(1, page.result(page.exec("TestToolsPlugin", "set_value", "[{\"key\":\"test_mode\",\"value\":true}]")).status);
        assertEquals("t", page.result(page.exec("TestToolsPlugin", "get_value", "[\"test_mode\"]")).payload);
        PageCalls.Reply config = page.result(page.exec("TestToolsPlugin", "get_preferences_config", "[]"));
        assertEquals(1, config.status);
        assertTrue(config.payload.contains("\"id\":\"test_mode\""));
    }

    @Test
    public void nfcStateAndBleScanPermissionAreReported() throws Exception {
        assertEquals("sNO_NFC", page.result(page.exec("NfcPlugin", "action__query_nfc_state", "[]")).payload);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("spermission_result__granted",
                page.result(page.exec("PermissionPlugin", "action__check_permission__ble_scan", "[]")).payload);
    }

    @Test
    public void aUserSettingIsStoredPerUser() throws Exception {
        page.result(page.exec("UserSettingsPlugin", "action__usersettings_set__action_manages_locks", "[\"u1\",{\"o1\":true}]"));
        assertEquals("{\"o1\":true}",
                page.result(page.exec("UserSettingsPlugin", "action__usersettings_get__action_manages_locks", "[\"u1\"]")).payload);
    }

    @Test
    public void aLoggedEventReachesAnalytics() throws Exception {
        page.result(page.exec("AnalyticsPlugin", "action__log_event", "[{\"category\":\"lock\",\"action\":\"open\"}]"));
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getSentHits();
        assertEquals("open", hits.get(hits.size() - 1).get("ea"));
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        assertEquals(7, page.result(page.exec("AnalyticsPlugin", "action__no_such_action", "[]")).status);
    }
}
