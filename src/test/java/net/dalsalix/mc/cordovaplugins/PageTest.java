package net.dalsalix.mc.cordovaplugins;

import net.dalsalix.mc.ui.MainWebViewActivity;
import net.dalsalix.stub.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The started main web view with the backend stand-in behind it, and the page's calls. */
public abstract class PageTest {

    protected final BackendStandIn backend = new BackendStandIn(BackendStandIn.DEFAULT_PORT, "dalsalix");
    protected MainWebViewActivity activity;
    protected PageCalls page;

    @Before
    public void startPage() throws Exception {
        backend.start();
        activity = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
        page = new PageCalls(activity);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
