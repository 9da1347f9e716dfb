package net.dalsalix.app;

/**
 * Gives access to the AppComponent through the Application object.
 */
public interface ServiceProvider {
    AppComponent getComponent();
}
