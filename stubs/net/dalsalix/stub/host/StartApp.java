/*
 * Host stand-in: starts the app the way Android would, but inside Robolectric, because no device or
 * emulator can be had here. It starts the backend stand-in on 127.0.0.1:18080, lets Robolectric
 * create App from the manifest, launches LauncherActivity, then the activity the launcher starts,
 * prints which activity comes up and its visible texts, and stops. README: "Start".
 */
package net.dalsalix.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import net.dalsalix.mc.ui.LauncherActivity;
import net.dalsalix.stub.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public class StartApp {

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = new BackendStandIn(18080, "dalsalix").start();
        try {
            Result result = JUnitCore.runClasses(Launch.class);
            result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
            System.exit(result.wasSuccessful() ? 0 : 1);
        } finally {
            backend.stop();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            System.out.println("launched: " + launcher.getClass().getName() + " -> " + next.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) loadClass(next.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("showing: " + shown.getClass().getName());
            print(shown.getWindow().getDecorView());
        }

        private static Class<?> loadClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof WebView)
                System.out.println("  web view: " + shadowOf((WebView) view).getLastLoadedUrl());
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  text: " + ((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }
}
