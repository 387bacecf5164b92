/*
 * Drives the real AsursoAuthPlugin under Robolectric, playing both the host's part and the sign-in
 * page's part, and checks each outcome against exact messages and data. setUp gives every test a
 * fresh resumed Activity and plug-in, and every plug-in method goes through run, which idles the
 * main looper so posted work settles before the assertions. The helpers then find the latest
 * dialog's WebView and its WebViewClient to feed in navigations, load and certificate errors,
 * intercepted requests, bridge posts and answers to evaluated scripts. Timeouts are checked to the
 * millisecond by advancing the paused looper's clock with idleFor. Most session tests start from
 * signIn, which leaves a resolved login and a live hidden window.
 */
package ru.zenrorix.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AsursoAuthPluginTest {

    private static final String LOGIN_URL = "https://esia.gosuslugi.ru/login";
    private static final String COOKIE_URL = "https://spo.asurso.ru";
    private static final String SERVICE_URL = COOKIE_URL + "/services/students";
    /**
     * Rejection texts are compared with assertEquals, so any change to the plug-in's wording has
     * to be made here too.
     */
    private static final String NO_SESSION = "Нет активного окна сессии — войдите через Госуслуги";
    private static final String NO_ACTIVITY = "Нет активного окна приложения";
    private static final String APP_CLOSED = "Вход прерван: приложение закрылось";

    /**
     * Both fields are rebuilt before every test, so no test sees another test's plug-in or
     * Activity.
     */
    private ActivityController<Activity> host;
    private AsursoAuthPlugin plugin;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup();
        plugin = new AsursoAuthPlugin();
        plugin.setActivity(host.get());
    }

    // ---- login and cancel ----

    @Test
    public void loginResolvesOnceWindowShowsCookieHostWithCookie() throws Exception {
        PluginCall login = login(options());
        WebView window = window();
        assertEquals(LOGIN_URL, shadowOf(window).getLastLoadedUrl());
        // an https sign-in page may not pull in plain http scripts or resources
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, window.getSettings().getMixedContentMode());
        // a cookie set while the window is still on the sign-in host does not end the sign-in
        CookieManager.getInstance().setCookie(COOKIE_URL, "SID=abc");
        // The cookie already exists, but the window is still on the sign-in host, so after this
        // much idling the login must still be unresolved.
        idle(900 + 700 * 2);
        assertNull(login.getResolved());

        // Once the window itself is on the cookie host, 700 ms of idling is enough for the login
        // to resolve with that cookie.
        window.loadUrl(COOKIE_URL + "/");
        idle(700);
        assertEquals("SID=abc", login.getResolved().getString("cookie"));
        assertTrue(login.getResolved().getBoolean("plane"));
        // After resolving, the window is sent on to the student page and its dialog is hidden with
        // GONE rather than dismissed; openSite later shows the same window again.
        assertEquals(COOKIE_URL + "/students/student.html", shadowOf(window).getLastLoadedUrl());
        assertEquals(View.GONE, dialog().getWindow().getDecorView().getVisibility());
    }

    @Test
    public void loginRejectsBadUrlNoActivityAndSecondLoginWhileFirstStillSettles() {
        // A missing url and an http url get the same message, so only an https sign-in address is
        // accepted.
        String noHttps = "Не передали https-адрес входа — сначала запросите esia-settings";
        assertEquals(noHttps, login(new JSObject()).getRejected());
        assertEquals(noHttps, login(options().put("url", "http://esia.gosuslugi.ru/login")).getRejected());

        // This plug-in never got setActivity, so a login with valid options still rejects for lack
        // of an Activity.
        AsursoAuthPlugin bare = new AsursoAuthPlugin();
        PluginCall orphan = new PluginCall(options());
        bare.login(orphan);
        assertEquals(NO_ACTIVITY, orphan.getRejected());

        PluginCall first = login(options());
        // A second login while the first is open is rejected, yet the first one still finishes
        // normally on the cookie host.
        assertEquals("Вход уже выполняется", login(options()).getRejected());
        reachCookieHost();
        assertEquals("SID=abc", first.getResolved().optString("cookie"));
    }

    @Test
    public void loginFailsOnForeignNavigationMainFrameErrorSslErrorAndBackPress() {
        PluginCall foreign = login(options());
        // shouldOverrideUrlLoading returns false to let a page load and true to block it; blocking
        // a foreign host also rejects the login and names that host in the message.
        assertFalse(navigate("https://esia.gosuslugi.ru/next"));
        assertTrue(navigate("https://evil.example.com/"));
        assertEquals("Система повела вход на посторонний домен (evil.example.com). "
                + "Прервано, чтобы данные не ушли не туда.", foreign.getRejected());
        // Runs any pending looper work from the failed login before the next login opens a new
        // window.
        idle(0);

        PluginCall loadError = login(options());
        // An error on a subresource (mainFrame false) leaves the login open; only a main-frame
        // error rejects it, with the error's description in the message.
        client().onReceivedError(window(), request(LOGIN_URL + ".png", "GET", false, null), error());
        assertNull(loadError.getRejected());
        client().onReceivedError(window(), request(LOGIN_URL, "GET", true, null), error());
        assertEquals("Не загрузилась страница входа: net::ERR_FAILED", loadError.getRejected());
        idle(0);

        PluginCall ssl = login(options());
        boolean[] cancelled = {false};
        // The test passes no SslError; it checks only that the handler's cancel is called and the
        // login rejected.
        client().onReceivedSslError(window(), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals("Сертификат сервера входа не вызвал доверия. Вход прерван.", ssl.getRejected());
        idle(0);

        PluginCall back = login(options());
        // Pressing back on the dialog rejects the login once the looper runs.
        dialog().onBackPressed();
        idle(0);
        assertEquals("Вход отменён", back.getRejected());
    }

    @Test
    public void loginTimesOutAndFailureWipesWindowAndCookies() {
        // With timeoutMs 5000 the login is still pending after 4999 ms and rejected at exactly
        // 5000 ms.
        PluginCall login = login(options().put("timeoutMs", 5000));
        WebView window = window();
        CookieManager.getInstance().setCookie(COOKIE_URL, "SID=abc");
        idle(4999);
        assertNull(login.getRejected());
        idle(1);
        assertEquals("Вход через Госуслуги не завершился за отведённое время. "
                + "Попробуйте ещё раз или войдите паролем.", login.getRejected());
        // A failed login destroys its WebView and removes the cookie host's cookies, so nothing
        // from the attempt survives.
        assertTrue(shadowOf(window).wasDestroyCalled());
        assertNull(CookieManager.getInstance().getCookie(COOKIE_URL));
    }

    @Test
    public void allowedSuffixesAreTrimmedLowercasedAndDefaultedWhenNoneLeft() {
        // " ASURSO.ru " becomes "asurso.ru" and the empty entry is dropped, so only asurso.ru
        // hosts pass and the gosuslugi.ru host is blocked.
        login(options().put("allowedSuffixes", new JSONArray().put(" ASURSO.ru ").put("")));
        assertFalse(navigate("https://school.asurso.ru/"));
        assertTrue(navigate("https://esia.gosuslugi.ru/"));
        idle(0);

        // A list holding only blanks leaves no suffixes, so a default list applies; the asserts
        // show it admits gosuslugi.ru and asurso.ru hosts but not example.org.
        login(options().put("allowedSuffixes", new JSONArray().put("  ")));
        assertFalse(navigate("https://esia.gosuslugi.ru/"));
        assertFalse(navigate("https://asurso.ru/"));
        assertTrue(navigate("https://example.org/"));
    }

    @Test
    public void plainHttpIsAllowedOnlyOnCookieHostAndItsSubdomains() {
        // Plain http passes only on the cookie host and its subdomains; esia.gosuslugi.ru is
        // blocked over http although its suffix is allowed for https.
        login(options());
        assertFalse(navigate("http://spo.asurso.ru/a"));
        assertFalse(navigate("http://web.spo.asurso.ru/a"));
        assertTrue(navigate("http://esia.gosuslugi.ru/a"));
    }

    @Test
    public void cancelFailsRunningLoginAndIsNoOpAfterSettlement() throws Exception {
        PluginCall login = login(options());
        // Cancel resolves with cancelled true both times; against a running login it rejects that
        // login, after a resolved one it leaves the session untouched.
        assertTrue(run(plugin::cancel, new JSObject()).getResolved().getBoolean("cancelled"));
        assertEquals("Вход отменён", login.getRejected());

        PluginCall session = signIn();
        assertTrue(run(plugin::cancel, new JSObject()).getResolved().getBoolean("cancelled"));
        assertNull(session.getRejected());
        assertTrue(hasSession());
    }

    // ---- session state ----

    @Test
    public void hasSessionIsTrueFromResolvedLogin() {
        assertFalse(hasSession());
        signIn();
        assertTrue(hasSession());
    }

    @Test
    public void networkInfoReportsVpnNetwork() throws Exception {
        // With no VPN network registered the flag is false.
        assertFalse(run(plugin::networkInfo, new JSObject()).getResolved().getBoolean("vpn"));

        ConnectivityManager cm = host.get().getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(42);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Registers a connected network whose capabilities carry TRANSPORT_VPN, after which the
        // plug-in reports vpn true.
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        assertTrue(run(plugin::networkInfo, new JSObject()).getResolved().getBoolean("vpn"));
    }

    @Test
    public void openSiteLoadsWhitelistedUrlAndShowsWindowAgain() throws Exception {
        signIn();
        // openSite loads the address in the session's hidden window and makes its dialog visible
        // again.
        PluginCall open = run(plugin::openSite, new JSObject().put("url", COOKIE_URL + "/journal"));
        assertTrue(open.getResolved().getBoolean("opened"));
        assertEquals(COOKIE_URL + "/journal", shadowOf(window()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, dialog().getWindow().getDecorView().getVisibility());

        String outside = "Адрес вне белого списка доменов";
        // An address outside the allowed domains and a missing url both get the same rejection.
        assertEquals(outside, run(plugin::openSite, new JSObject().put("url", "https://example.org/")).getRejected());
        assertEquals(outside, run(plugin::openSite, new JSObject()).getRejected());
    }

    @Test
    public void sessionMethodsRejectWithoutSessionOrActivity() {
        JSObject site = new JSObject().put("url", SERVICE_URL);
        // Before any sign-in, openSite, api and snapshot share one message, while dumpStorage has
        // its own shorter one.
        assertEquals(NO_SESSION, run(plugin::openSite, site).getRejected());
        assertEquals(NO_SESSION, run(plugin::api, site).getRejected());
        assertEquals(NO_SESSION, run(plugin::snapshot, site).getRejected());
        assertEquals("Нет активного окна сессии", run(plugin::dumpStorage, site).getRejected());

        signIn();
        // With a session but no Activity, each of the four methods rejects for the missing
        // Activity, not for the session.
        plugin.setActivity(null);
        for (Consumer<PluginCall> method : List.<Consumer<PluginCall>>of(
                plugin::openSite, plugin::api, plugin::snapshot, plugin::dumpStorage)) {
            assertEquals(NO_ACTIVITY, run(method, site).getRejected());
        }
    }

    @Test
    public void closeRejectsWaitingApiCallsDestroysWindowAndWipesCookies() throws Exception {
        signIn();
        WebView window = window();
        // No bridge answer is fed in, so this api call stays pending until close rejects it.
        PluginCall api = run(plugin::api, new JSObject().put("url", SERVICE_URL));
        // close resolves closed true, rejects waiting api calls, destroys the window, clears the
        // cookie host's cookies and ends the session.
        assertTrue(run(plugin::close, new JSObject()).getResolved().getBoolean("closed"));
        assertEquals("Сеанс закрыт", api.getRejected());
        assertTrue(shadowOf(window).wasDestroyCalled());
        assertNull(CookieManager.getInstance().getCookie(COOKIE_URL));
        assertFalse(hasSession());
    }

    @Test
    public void handleOnDestroyRejectsWaitingLoginAndApiCalls() {
        signIn();
        PluginCall api = run(plugin::api, new JSObject().put("url", SERVICE_URL));
        // A new login is allowed once the earlier one has resolved; it and the pending api call
        // both wait until the Activity is destroyed.
        PluginCall login = login(options());
        // The Activity is destroyed first and handleOnDestroy called after, as the host does; both
        // waiting calls then reject with the same message.
        host.pause().stop().destroy();
        plugin.handleOnDestroy();
        assertEquals(APP_CLOSED, login.getRejected());
        assertEquals(APP_CLOSED, api.getRejected());
    }

    // ---- api ----

    @Test
    public void apiResolvesThroughBridgeOnlyWithCurrentToken() throws Exception {
        signIn();
        PluginCall api = run(plugin::api,
                new JSObject().put("url", SERVICE_URL).put("method", "post").put("body", "{}"));
        String script = lastScript();
        assertTrue(script.contains("method:\"POST\""));
        assertTrue(script.contains("o.body=\"{}\""));
        assertTrue(script.contains("fetch(" + JSONObject.quote(SERVICE_URL) + ",o)"));

        AsursoAuthPlugin.SekBridge bridge = bridge();
        // A post carrying the wrong token is ignored and leaves the call pending; only the token
        // embedded in the fetch script is accepted.
        bridge.post("wrong", "req1", "200", "forged");
        idle(0);
        assertNull(api.getResolved());
        // The status arrives as the string "201" and is resolved as the number 201.
        bridge.post(token(script), "req1", "201", "{\"ok\":true}");
        idle(0);
        assertEquals(201, api.getResolved().getInt("status"));
        assertEquals("{\"ok\":true}", api.getResolved().getString("body"));
    }

    @Test
    public void apiResolvesThroughPollerAndIgnoresAnswersForSettledIds() throws Exception {
        signIn();
        PluginCall first = run(plugin::api, new JSObject().put("url", SERVICE_URL));
        String token = token(lastScript());
        PluginCall second = run(plugin::api, new JSObject().put("url", SERVICE_URL + "/2"));
        // After 250 ms of idling a polling script that reads window.__sekResults has been
        // evaluated.
        idle(250);
        assertTrue(lastScript().contains("window.__sekResults"));
        // The poll answer is a JSON string that itself holds the results array; a status that is
        // not a number, such as "oops", resolves as 0.
        lastCallback().onReceiveValue(JSONObject.quote("[{\"id\":\"req1\",\"status\":\"200\",\"body\":\"one\"},"
                + "{\"id\":\"req2\",\"status\":\"oops\",\"body\":\"two\"}]"));
        assertEquals(200, first.getResolved().getInt("status"));
        assertEquals("one", first.getResolved().getString("body"));
        assertEquals(0, second.getResolved().getInt("status"));

        AsursoAuthPlugin.SekBridge bridge = bridge();
        // A late bridge post for the settled req1 and a full 30 s of idling change nothing: the
        // first body stays and no timeout rejection follows.
        bridge.post(token, "req1", "500", "late");
        idle(30000);
        assertEquals("one", first.getResolved().getString("body"));
        assertNull(first.getRejected());
    }

    @Test
    public void apiRejectsAfterThirtySecondsAndOutsideWhitelist() {
        signIn();
        PluginCall api = run(plugin::api, new JSObject().put("url", SERVICE_URL));
        // Still pending at 29999 ms, rejected at exactly 30000 ms.
        idle(29999);
        assertNull(api.getRejected());
        idle(1);
        assertEquals("Окно сессии не ответило за 30 секунд", api.getRejected());

        // The message names the rejected host; a missing url prints as null in it.
        assertEquals("Запрос вне белого списка доменов: example.org",
                run(plugin::api, new JSObject().put("url", "https://example.org/services/x")).getRejected());
        assertEquals("Запрос вне белого списка доменов: null", run(plugin::api, new JSObject()).getRejected());
    }

    // ---- snapshot and dumpStorage ----

    @Test
    public void snapshotReportsInterceptedAndHookedServiceRequests() throws Exception {
        signIn();
        // A LinkedHashMap keeps header order, so the expected JSON below is stable.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Cookie", "SID=abc");
        headers.put("Authorization", "Bearer t");
        headers.put("Accept", "application/json");
        // Of these three requests, only the GET to a services path appears in the intercepted
        // list, with the Cookie and Authorization headers left out and Accept kept.
        intercept(SERVICE_URL, "GET", headers);
        intercept(SERVICE_URL, "OPTIONS", headers);
        intercept(COOKIE_URL + "/app.js", "GET", headers);

        PluginCall snapshot = run(plugin::snapshot, new JSObject());
        // The hook's answer is a JSON-quoted object; only entries under /services/ end up in
        // requests.
        lastCallback().onReceiveValue(JSONObject.quote(
                "{\"hooked\":true,\"reqs\":[{\"url\":\"/services/marks\"},{\"url\":\"/app.js\"}]}"));
        JSObject out = snapshot.getResolved();
        assertEquals(COOKIE_URL + "/students/student.html", out.getString("url"));
        assertTrue(out.getBoolean("interceptAvailable"));
        assertTrue(out.getBoolean("hooked"));
        // JSONArray.toString escapes each slash as a backslash and slash, hence the replace on the
        // expected URL.
        assertEquals("[{\"url\":\"GET " + SERVICE_URL.replace("/", "\\/") + "\","
                + "\"headers\":[{\"name\":\"Accept\",\"value\":\"application\\/json\"}]}]",
                out.getJSONArray("intercepted").toString());
        assertEquals("[{\"url\":\"\\/services\\/marks\"}]", out.getJSONArray("requests").toString());
    }

    @Test
    public void snapshotKeepsLast80WithoutTouchingPageUnlessFreshAndSurvivesBrokenHookAnswer()
            throws Exception {
        signIn();
        // i runs from 0 to 80, so 81 requests go in; only the last 80 are kept and the oldest left
        // is /1.
        for (int i = 0; i <= 80; i++) {
            intercept(SERVICE_URL + "/" + i, "GET", Collections.emptyMap());
        }
        String before = lastScript();
        // With fresh false no script is evaluated, as the unchanged last script shows, and the
        // result has no requests field.
        JSObject stale = run(plugin::snapshot, new JSObject().put("fresh", false)).getResolved();
        assertEquals(before, lastScript());
        JSONArray intercepted = stale.getJSONArray("intercepted");
        assertEquals(80, intercepted.length());
        assertEquals("GET " + SERVICE_URL + "/1", intercepted.getJSONObject(0).getString("url"));
        assertFalse(stale.has("requests"));

        PluginCall broken = run(plugin::snapshot, new JSObject());
        // An unparsable hook answer still resolves the snapshot, with hooked false.
        lastCallback().onReceiveValue("\"{broken\"");
        assertFalse(broken.getResolved().getBoolean("hooked"));
    }

    @Test
    public void dumpStorageReturnsItemsOrEmptyListWhenUnreadable() throws Exception {
        signIn();
        PluginCall dump = run(plugin::dumpStorage, new JSObject());
        // The answer is a JSON-quoted array of key and value pairs, returned as the items array.
        lastCallback().onReceiveValue(JSONObject.quote("[{\"key\":\"token\",\"value\":\"abc\"}]"));
        assertEquals("[{\"key\":\"token\",\"value\":\"abc\"}]", dump.getResolved().getJSONArray("items").toString());

        PluginCall unreadable = run(plugin::dumpStorage, new JSObject());
        // An unparsable answer resolves with an empty items array rather than a rejection.
        lastCallback().onReceiveValue("\"{broken\"");
        assertEquals(0, unreadable.getResolved().getJSONArray("items").length());
    }

    // ---- the host's and the page's part ----

    private static JSObject options() {
        // The smallest valid login options; tests add allowedSuffixes or timeoutMs where they need
        // them.
        return new JSObject().put("url", LOGIN_URL).put("cookieUrl", COOKIE_URL);
    }

    private PluginCall login(JSObject options) {
        return run(plugin::login, options);
    }

    private static PluginCall run(Consumer<PluginCall> method, JSObject options) {
        PluginCall call = new PluginCall(options);
        method.accept(call);
        // Idling here runs posted work, so the outcome can be read as soon as run returns.
        idle(0);
        return call;
    }

    private boolean hasSession() {
        // optBoolean gives false when available is absent.
        return run(plugin::hasSession, new JSObject()).getResolved().optBoolean("available");
    }

    /** Signs in as the page would: the window reaches the cookie host, which sets its cookie. */
    private PluginCall signIn() {
        PluginCall login = login(options());
        reachCookieHost();
        return login;
    }

    private static void reachCookieHost() {
        WebView window = window();
        // Loading the page, setting the cookie and then reporting the page finished resolves the
        // login with no idling, as the check right after reachCookieHost relies on.
        window.loadUrl(COOKIE_URL + "/");
        CookieManager.getInstance().setCookie(COOKIE_URL, "SID=abc");
        client().onPageFinished(window, COOKIE_URL + "/");
    }

    private static Dialog dialog() {
        // Assumes the most recent dialog is the plug-in's login window.
        return ShadowDialog.getLatestDialog();
    }

    private static WebView window() {
        ViewGroup content = dialog().findViewById(android.R.id.content);
        // The WebView is the second child of the first view in the dialog's content; a change to
        // that layout breaks every helper built on this.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private static WebViewClient client() {
        return shadowOf(window()).getWebViewClient();
    }

    private static boolean navigate(String url) {
        // True means the client blocked the navigation.
        return client().shouldOverrideUrlLoading(window(), request(url, "GET", true, null));
    }

    private static void intercept(String url, String method, Map<String, String> headers) {
        // The return value is ignored; what matters is that the plug-in records the request for
        // later snapshots.
        client().shouldInterceptRequest(window(), request(url, method, false, headers));
    }

    private static String lastScript() {
        return shadowOf(window()).getLastEvaluatedJavascript();
    }

    /**
     * Invoking this callback plays the page's answer to the script the plug-in evaluated last.
     */
    private static ValueCallback<String> lastCallback() {
        return shadowOf(window()).getLastEvaluatedJavascriptCallback();
    }

    private static AsursoAuthPlugin.SekBridge bridge() {
        // The plug-in registers its bridge object on the window under the name SekBridge.
        return (AsursoAuthPlugin.SekBridge) shadowOf(window()).getJavascriptInterface("SekBridge");
    }

    private static String token(String fetchScript) {
        // The token is the first quoted argument the fetch script passes to SekBridge.post; the
        // test fails if none is found.
        Matcher m = Pattern.compile("SekBridge\\.post\\(\"([^\"]+)\"").matcher(fetchScript);
        assertTrue(m.find());
        return m.group(1);
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock by ms and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * isRedirect and hasGesture are always false; mainFrame decides whether an error or navigation
     * counts for the page itself.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame,
                                              Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    /**
     * Always reports ERROR_CONNECT with the description net::ERR_FAILED, which the load-error
     * message is expected to quote.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_FAILED";
            }
        };
    }
}
