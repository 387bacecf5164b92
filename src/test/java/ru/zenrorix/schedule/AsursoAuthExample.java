/*
 * The start: does Capacitor's part for the real AsursoAuthPlugin under Robolectric, Android's host
 * here. It hands the plug-in an Activity, makes the calls a web layer makes and prints each
 * outcome. Not a test: run it with `mvn -q test -Dtest=AsursoAuthExample`.
 */
package ru.zenrorix.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric supplies working Android classes, so the plug-in runs against a real Activity,
 * Dialog and WebView without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AsursoAuthExample {

    @Test
    public void run() {
        // setup() takes the Activity through create, start and resume, as a running app's Activity
        // would be.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        AsursoAuthPlugin plugin = new AsursoAuthPlugin();
        // Without this the plug-in's getActivity and getContext return null.
        plugin.setActivity(host.get());

        // Both calls run before any login, so they print the plug-in's state with no session yet.
        call("hasSession", plugin::hasSession, new JSObject());
        call("networkInfo", plugin::networkInfo, new JSObject());

        PluginCall login = new PluginCall(new JSObject()
                .put("url", "https://esia.gosuslugi.ru/login")
                .put("cookieUrl", "https://spo.asurso.ru")
                .put("allowedSuffixes", new JSONArray().put("asurso.ru").put("gosuslugi.ru"))
                .put("timeoutMs", 180000));
        plugin.login(login);
        // Idling the main looper runs the work the login posted, so the dialog and its WebView
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The WebView is the second child of the first view in the dialog's content, the same path
        // the test class walks.
        WebView window = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        System.out.println("login window loads " + shadowOf(window).getLastLoadedUrl());

        // Cancel comes while the login is still open, so the print after it shows how the login
        // call was settled.
        call("cancel", plugin::cancel, new JSObject());
        print("login", login);
        call("hasSession", plugin::hasSession, new JSObject());

        // The Activity is destroyed first and handleOnDestroy called after, in the order the host
        // uses.
        host.pause().stop().destroy();
        plugin.handleOnDestroy();
        System.out.println("handleOnDestroy ran");
    }

    /**
     * Idling after the call lets posted main-thread work settle before the outcome is printed.
     */
    private static void call(String method, Consumer<PluginCall> plugin, JSObject options) {
        PluginCall call = new PluginCall(options);
        plugin.accept(call);
        shadowOf(Looper.getMainLooper()).idle();
        print(method, call);
    }

    /**
     * Prints the rejection message when there is one, otherwise the resolved data, which prints as
     * null if the call was never settled.
     */
    private static void print(String method, PluginCall call) {
        System.out.println(method + ": " + (call.getRejected() != null
                ? "rejected: " + call.getRejected() : call.getResolved()));
    }
}
