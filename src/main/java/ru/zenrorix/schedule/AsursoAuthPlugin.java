/*
 * Runs a Capacitor plugin that signs the user in inside a full-screen WebView dialog, then keeps
 * that same WebView alive and hidden as a session window from which page-context requests are
 * sent. login builds the dialog, and two main-thread runnables, a cookie poller and a timeout,
 * race to settle it through succeed or fail; the shared settled flag lets only the first outcome
 * through. After success, sessionWebView points at the same WebView, and api, snapshot, openSite
 * and dumpStorage all require it, so they work only between a resolved login and close. Answers
 * from in-page fetch calls come back by two routes, a JavaScript bridge checked against
 * bridgeToken and a polling runnable, and whichever arrives first resolves the pending call stored
 * under its id.
 */
package ru.zenrorix.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Родной плагин входа в АСУ РСО через Госуслуги: окно WebView проводит вход на
 * Госуслугах, а после получения cookie сессии это же WebView остаётся живым
 * (диалог скрывается) и служит окном сессии — запросы к АСУ РСО уходят изнутри
 * загруженной страницы.
 *
 * Методы:
 *  - login(url, cookieUrl, allowedSuffixes, timeoutMs) → { cookie, plane }
 *    Открывает WebView на адресе входа, дожидается cookie на хосте cookieUrl,
 *    после чего оставляет WebView живым как окно сессии.
 *  - hasSession() → { available } — есть ли окно сессии.
 *  - networkInfo() → { vpn } — подключён ли VPN.
 *  - openSite(url) — загрузить адрес из белого списка в окне сессии и показать окно.
 *  - close()  — закрыть окно сессии.
 *  - cancel() — отменить идущий вход.
 *
 * Запросы через окно сессии:
 *  - api(url, method, body) → { status, body } — fetch() изнутри загруженной
 *    страницы АСУ РСО с её cookie. Ответ возвращается как есть.
 *  - snapshot(fresh) → { url, interceptAvailable, intercepted, hooked, requests } —
 *    запросы к /services/, перехваченные WebViewClient и JS-хуком страницы.
 *  - dumpStorage() → { items } — содержимое localStorage страницы.
 */
@CapacitorPlugin(name = "AsursoAuth")
public class AsursoAuthPlugin extends Plugin {

    /**
     * Used for cookieUrl when login omits it; whatever cookieUrl holds decides which host's cookie
     * ends the sign-in, which pages get the hook, and which host may use plain http in isAllowed.
     */
    private static final String DEFAULT_COOKIE_URL = "https://spo.asurso.ru";

    /** Имя JS-моста, через который страница передаёт плагину ответы fetch(). */
    private static final String BRIDGE_NAME = "SekBridge";

    /**
     * All delayed work (poller, timeout, apiPoller, api deadlines, bridge replies) is posted here,
     * so it runs on the main thread, where the WebView and dialog must be touched; removeCallbacks
     * on this handler is how scheduled work is cancelled.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Non-null only between an accepted login request and its settlement; a second login while
     * this is set is rejected, so at most one sign-in runs at a time.
     */
    private PluginCall pendingCall;   // ждущий вызов login
    /**
     * Created in openDialog; after success it is the same object as sessionWebView, and
     * closeAndWipe or destroySession destroy it and set it to null.
     */
    private WebView webView;          // само WebView — после входа оно же и "просмотр"
    /**
     * Set only in succeed and cleared only in destroySession; every session method reads it first
     * and rejects when it is null.
     */
    private WebView sessionWebView;   // окно сессии после успешного входа
    private Dialog dialog;
    private TextView statusView;
    /**
     * Once true, succeed, fail, the poller, the timeout and cancel all return without acting;
     * login resets it to false and openSite sets it to true.
     */
    private boolean settled;          // результат уже отдан (успех/ошибка/отмена)

    // параметры текущего входа
    private String cookieUrl = DEFAULT_COOKIE_URL;
    /**
     * Lowercased host suffixes used by isAllowed; each login replaces the whole list, so a new
     * login also changes the domains allowed for an existing session window.
     */
    private List<String> allowedSuffixes = new ArrayList<>();
    /**
     * Milliseconds before the timeout runnable fails the sign-in; 180000 is three minutes, and
     * login overwrites it on every call.
     */
    private long timeoutMs = 180000;

    /** вызовы api(url,…), ждущие ответа страницы на запрос по ключу id. */
    private final Map<String, PluginCall> pendingApi = new ConcurrentHashMap<>();
    /** одноразовый ключ, отличающий наш мост от любого чужого вызова post() на странице. */
    private String bridgeToken;
    /**
     * Counter behind api ids "req1", "req2" and so on; it is never reset, so an answer for an id
     * that has expired finds nothing in pendingApi rather than a newer call.
     */
    private int apiSeq;
    /**
     * True while an apiPoller step is scheduled or running; api checks it so that concurrent calls
     * share one polling chain instead of starting one each.
     */
    private boolean apiPolling;
    /** запросы к /services/, перехваченные WebViewClient (не больше CAPTURE_LIMIT). */
    private final List<JSObject> captured = Collections.synchronizedList(new ArrayList<JSObject>());

    /**
     * When remember adds the 81st entry the oldest is removed, so captured keeps the 80 most
     * recent requests.
     */
    private static final int CAPTURE_LIMIT = 80;

    /** JS-подсадка: перехватывает fetch() и XMLHttpRequest загруженной страницы и
     *  складывает метод, URL и заголовки запросов в window.__sekReqs (не больше 60). */
    private static final String REQUEST_HOOK =
            "(function(){if(window.__sekHooked)return;window.__sekHooked=true;window.__sekReqs=[];" +
            "var note=function(o){try{var a=window.__sekReqs=window.__sekReqs||[];a.push(o);if(a.length>60)a.splice(0,a.length-60);}catch(e){}};" +
            /* =========== fetch() =========== */
            "var f=window.fetch;if(f){window.fetch=function(a,b){try{var u=(typeof a==='string')?a:(a&&a.url);var o=b||{};" +
            "var h={};var src=o.headers;if(src){if(typeof src.forEach==='function'){src.forEach(function(v,k){h[k]=v;});}else{for(var k2 in src){if(Object.prototype.hasOwnProperty.call(src,k2))h[k2]=src[k2];}}}" +
            "note({method:String(o.method||(a&&a.method)||'GET'),url:String(u),headers:h,ours:!!o.__sekOurs,src:'fetch'});" +
            "}catch(e){}return f.apply(this,arguments);};}" +
            /* =========== XMLHttpRequest =========== */
            "var X=window.XMLHttpRequest&&window.XMLHttpRequest.prototype;if(X&&X.open){" +
            "var op=X.open;X.open=function(m,u){try{this.__sek={method:String(m),url:String(u),headers:{}};}catch(e){}return op.apply(this,arguments);};" +
            "var sh=X.setRequestHeader;X.setRequestHeader=function(k,v){try{if(this.__sek)this.__sek.headers[k]=v;}catch(e){}return sh.apply(this,arguments);};" +
            "var sn=X.send;X.send=function(){try{if(this.__sek){this.__sek.src='xhr';note(this.__sek);}}catch(e){}return sn.apply(this,arguments);};}" +
            "})()";

    /** Читает пары ключ/значение из localStorage (значения обрезаются до 3000 символов). */
    private static final String READ_STORAGE_DUMP =
            "(function(){try{var o=[];for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);var v='';try{v=localStorage.getItem(k)||'';}catch(e){}o.push({key:k,value:v.slice(0,3000)});}return JSON.stringify(o);}catch(e){return '[]';}})()";
    /**
     * Returns the hook flag and the recorded requests as one JSON string, then empties
     * window.__sekReqs, so each fresh snapshot reports only requests made since the previous read;
     * evaluateJavascript hands this string back JSON-quoted.
     */
    private static final String READ_REQUESTS_SCRIPT =
            "(function(){try{var r=window.__sekReqs||[];var out=JSON.stringify({hooked:!!window.__sekHooked,reqs:r});window.__sekReqs=[];return out;}catch(e){return '';}})()";

    /** Забирает накопленные в window.__sekResults ответы fetch() и очищает очередь. */
    private static final String READ_RESULTS_SCRIPT =
            "(function(){try{var r=window.__sekResults||[];if(!r.length)return '';window.__sekResults=[];return JSON.stringify(r);}catch(e){return '';}})()";

    /**
     * Validates the request, stores the sign-in parameters in fields shared with the dialog
     * callbacks, then opens the dialog; the call is not resolved here but kept in pendingCall
     * until succeed or fail settles it.
     */
    @PluginMethod
    public void login(PluginCall call) {
        String url = call.getString("url");
        // Only https sign-in addresses are accepted; a null or http url is rejected before any
        // field changes.
        if (url == null || !url.startsWith("https://")) {
            call.reject("Не передали https-адрес входа — сначала запросите esia-settings");
            return;
        }
        // Checked after the url test, so a bad request never disturbs a sign-in already running.
        if (pendingCall != null) {
            call.reject("Вход уже выполняется");
            return;
        }
        cookieUrl = call.getString("cookieUrl", DEFAULT_COOKIE_URL);
        // The returned Long may still be null, so the next line falls back to 180000 ms once more.
        Long t = call.getLong("timeoutMs", 180000L);
        timeoutMs = (t != null) ? t : 180000L;
        allowedSuffixes = new ArrayList<>();
        JSONArray arr = call.getArray("allowedSuffixes");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Blank entries are skipped and the rest trimmed and lowercased; e.g. [" ASURSO.ru
                // ", ""] becomes ["asurso.ru"].
                String s = arr.optString(i, null);
                if (s != null && !s.trim().isEmpty()) allowedSuffixes.add(s.trim().toLowerCase());
            }
        }
        // With no usable suffixes the two default domains are used, so isAllowed never runs
        // against an empty list that would refuse everything.
        if (allowedSuffixes.isEmpty()) {
            allowedSuffixes.add("asurso.ru");
            allowedSuffixes.add("gosuslugi.ru");
        }

        settled = false;
        pendingCall = call;
        // A new token for this sign-in window; succeed replaces it again once the window becomes
        // the session window.
        bridgeToken = UUID.randomUUID().toString();
        // Dialog construction runs on the UI thread; with no activity, fail rejects pendingCall at
        // once.
        openDialog(url);
    }

    /** Есть ли окно сессии для запросов через api(). */
    @PluginMethod
    public void hasSession(PluginCall call) {
        JSObject out = new JSObject();
        // True from a successful login until close; it says nothing about whether the site cookie
        // is still valid.
        out.put("available", sessionWebView != null);
        call.resolve(out);
    }

    /** Есть ли среди сетей устройства VPN-соединение. */
    @PluginMethod
    public void networkInfo(PluginCall call) {
        JSObject out = new JSObject();
        // Resolves with vpn false when the check throws or no connectivity service exists.
        out.put("vpn", hasVpnNetwork());
        call.resolve(out);
    }

    /**
     * Checks the active network first, then every known network, returning true on the first that
     * reports the VPN transport; any exception is swallowed and counts as no VPN.
     */
    private boolean hasVpnNetwork() {
        try {
            Context ctx = getContext();
            if (ctx == null) return false;
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            if (vpnTransport(cm, cm.getActiveNetwork())) return true;
            Network[] all = cm.getAllNetworks();
            if (all != null) {
                for (Network n : all) {
                    if (vpnTransport(cm, n)) return true;
                }
            }
        } catch (Exception ignore) { /* при ошибке считаем, что VPN нет */ }
        return false;
    }

    /**
     * A null network, or one whose capabilities cannot be read, counts as not VPN.
     */
    private static boolean vpnTransport(ConnectivityManager cm, Network n) {
        if (n == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Снимок окна сессии: текущий URL, перехваченные WebViewClient запросы и,
     * если fresh, запросы к /services/, записанные JS-хуком страницы.
     */
    @PluginMethod
    public void snapshot(PluginCall call) {
        // Read once into a local so the window checked here is the one used on the UI thread even
        // if destroySession clears the field meanwhile.
        WebView wv = sessionWebView;
        if (wv == null) {
            call.reject("Нет активного окна сессии — войдите через Госуслуги");
            return;
        }
        // fresh defaults to true; with false the page is not touched and only the intercepted list
        // is returned.
        final boolean fresh = call.getBoolean("fresh", true);
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Нет активного окна приложения");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fresh) {
                    call.resolve(buildSnapshot(""));
                    return;
                }
                // On a page without the hook nothing has been recorded yet, so the read below
                // finds an empty list and requests show up only in later snapshots.
                installHook(wv);
                try {
                    wv.evaluateJavascript(READ_REQUESTS_SCRIPT, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            call.resolve(buildSnapshot(value));
                        }
                    });
                } catch (Exception e) {
                    // If evaluateJavascript throws, the snapshot is still resolved, just without
                    // hook data.
                    call.resolve(buildSnapshot(null));
                }
            }
        });
    }

    /** Загружает адрес из белого списка в окне сессии и показывает окно. */
    @PluginMethod
    public void openSite(PluginCall call) {
        final String url = call.getString("url");
        final WebView wv = sessionWebView;
        if (wv == null) {
            call.reject("Нет активного окна сессии — войдите через Госуслуги");
            return;
        }
        // Uses the suffix list of the latest login; Uri.parse is reached here only with a non-null
        // url.
        if (url == null || !isAllowed(Uri.parse(url))) {
            call.reject("Адрес вне белого списка доменов");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Нет активного окна приложения");
            return;
        }
        // Marking the sign-in settled stops the cookie poller and timeout from acting and makes
        // cancel a no-op from now on; the call below resolves before the page has loaded.
        settled = true; // опрос cookie и таймаут входа больше не срабатывают
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusView != null) statusView.setText("Открываем АСУ РСО…");
                wv.loadUrl(url);
                // succeed only hid the dialog, so showing it brings back the same WebView with its
                // state; the layout is reset to full screen after show.
                if (dialog != null) {
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                }
            }
        });
        JSObject out = new JSObject();
        out.put("opened", true);
        call.resolve(out);
    }

    /** Собирает снимок: перехваченные запросы + запросы, записанные хуком. */
    private JSObject buildSnapshot(String hookJson) {
        JSObject out = new JSObject();
        // Reads the webView field; after success it is the same object as sessionWebView, and
        // after close it is null, giving an empty url.
        WebView wv = webView;
        out.put("url", wv == null ? "" : String.valueOf(wv.getUrl()));
        // Always true; intercepted holds whatever shouldInterceptRequest collected since the last
        // success or close.
        out.put("interceptAvailable", true);

        JSONArray intercepted = new JSONArray();
        // копируем под блокировкой списка
        synchronized (captured) {
            // Iterating a synchronized list needs its lock held by hand; without it a concurrent
            // remember from an interception thread could break the loop.
            for (JSObject r : captured) intercepted.put(r);
        }
        out.put("intercepted", intercepted);

        // evaluateJavascript отдаёт строку в JSON-кавычках: сначала раскрываем её,
        // потом разбираем содержимое
        out.put("hooked", false);
        // A null, empty or "null" value means the page returned nothing, so hooked stays false and
        // the requests key is left out.
        if (hookJson != null && !hookJson.isEmpty() && !"null".equals(hookJson)) {
            try {
                // Wrapping the quoted string as the value of key v lets JSONObject do the
                // unescaping, turning the quoted text back into raw JSON; if the script returned
                // '' the inner text is empty, the next line throws and hooked stays false.
                String inner = new JSONObject("{\"v\":" + hookJson + "}").getString("v");
                JSONObject hook = new JSONObject(inner);
                out.put("hooked", hook.optBoolean("hooked", false));
                JSONArray reqs = new JSONArray();
                JSONArray in = hook.optJSONArray("reqs");
                if (in != null) {
                    for (int i = 0; i < in.length(); i++) {
                        JSONObject r = in.optJSONObject(i);
                        // оставляем только запросы к /services/
                        if (r == null) continue;
                        // Entries whose url lacks /services/ are dropped; the plugin's own
                        // requests to that path stay, marked by their ours flag.
                        if (!r.optString("url", "").contains("/services/")) continue;
                        reqs.put(r);
                    }
                }
                out.put("requests", reqs);
            } catch (Exception ignore) { /* битый ответ hook — сведений нет */ }
        }
        return out;
    }

    /** Ставит JS-подсадку REQUEST_HOOK в страницу. */
    private void installHook(WebView wv) {
        // Injection failures are ignored; the hook returns early when window.__sekHooked is set,
        // so repeated calls on one page leave it wrapped only once.
        try {
            wv.evaluateJavascript(REQUEST_HOOK, null);
        } catch (Exception ignore) {
            // без хука снимок просто будет беднее
        }
    }

    /**
     * Turns one intercepted request into {url, headers} and appends it to captured; the key is
     * "METHOD url" and the value is the headers joined as name=value pairs separated by &.
     */
    private void remember(Map.Entry<String, String> r) {
        JSObject req = new JSObject();
        req.put("url", r.getKey());
        JSONArray headers = new JSONArray();
        String joined = r.getValue();
        if (joined != null && !joined.isEmpty()) {
            // e.g. "Accept=application/json&X-Id=7" gives two headers; a part with no = or
            // starting with = is skipped.
            for (String hv : joined.split("&")) {
                int eq = hv.indexOf('=');
                if (eq <= 0) continue;
                String name = hv.substring(0, eq);
                // cookie и authorization не сохраняем
                String lc = name.toLowerCase();
                // Cookie headers were already dropped at interception; this also drops any name
                // containing cookie or authorization, case-insensitively.
                if (lc.contains("cookie") || lc.contains("authorization")) continue;
                JSObject h = new JSObject();
                h.put("name", name);
                h.put("value", hv.substring(eq + 1));
                headers.put(h);
            }
        }
        req.put("headers", headers);
        // Adding and trimming under one lock keeps the list at CAPTURE_LIMIT even when several
        // interception threads call in at once.
        synchronized (captured) {
            captured.add(req);
            while (captured.size() > CAPTURE_LIMIT) captured.remove(0);
        }
    }

    /** Выполняет fetch() изнутри страницы окна сессии и возвращает { status, body }. */
    @PluginMethod
    public void api(PluginCall call) {
        // Registers the call under a new id with a 30-second deadline, runs a generated fetch
        // script in the session page and makes sure polling runs; the bridge, the poller or the
        // deadline settles the call, whichever comes first, because each removes the id from
        // pendingApi before acting.
        String url = call.getString("url");
        String method = call.getString("method", "GET");
        String body = call.getString("body");

        WebView wv = sessionWebView;
        String token = bridgeToken;
        // destroySession sets the token to null, so a call made after close is rejected here even
        // if the window field were still set.
        if (wv == null || token == null) {
            call.reject("Нет активного окна сессии — войдите через Госуслуги");
            return;
        }
        // Only hosts matching the suffix list can be reached; the message shows the host, which is
        // null when url itself is null.
        if (url == null || !isAllowed(Uri.parse(url))) {
            call.reject("Запрос вне белого списка доменов: " + (url == null ? null : Uri.parse(url).getHost()));
            return;
        }

        // Pre-increment makes the first id req1.
        final String id = "req" + (++apiSeq);
        // Registered before the script runs so that an answer arriving at once still finds its
        // call.
        pendingApi.put(id, call);
        // без ответа за 30 секунд вызов отклоняется
        ui.postDelayed(new Runnable() {
            // The deadline rejects only if the id is still pending; a call already resolved by the
            // bridge or poller was removed and is left alone.
            @Override
            public void run() {
                PluginCall c = pendingApi.remove(id);
                if (c != null) {
                    c.reject("Окно сессии не ответило за 30 секунд");
                }
            }
        }, 30000);

        // fetch() выполняется в самой странице с её cookie; ответ вернётся через
        // BRIDGE_NAME.post или через опрос window.__sekResults
        final String script = buildFetchScript(id, token, method, url, body);
        // Without an activity the id is removed again, so the deadline already posted finds
        // nothing when it fires.
        Activity activity = getActivity();
        if (activity == null) {
            pendingApi.remove(id);
            call.reject("Нет активного окна приложения");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The script's own return value is ignored; the answer arrives later through
                    // the bridge or window.__sekResults.
                    wv.evaluateJavascript(script, null);
                } catch (Exception e) {
                    // A call already settled by another route is not rejected twice, since remove
                    // then returns null.
                    PluginCall c = pendingApi.remove(id);
                    if (c != null) c.reject("Окно сессии не приняло скрипт запроса: " + e.getMessage());
                }
            }
        });

        // запускаем опрос результатов, если он ещё не идёт
        if (!apiPolling) {
            // The first poll runs 250 ms later; after that apiPoller reschedules itself while
            // calls remain.
            apiPolling = true;
            ui.postDelayed(apiPoller, API_POLL_INTERVAL_MS);
        }
    }

    /** Возвращает содержимое localStorage страницы окна сессии. */
    @PluginMethod
    public void dumpStorage(PluginCall call) {
        // Reads every localStorage key of the current session page; values are cut to 3000
        // characters by the script, and a parse failure resolves with an empty list rather than
        // rejecting.
        WebView wv = sessionWebView;
        if (wv == null) {
            call.reject("Нет активного окна сессии");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Нет активного окна приложения");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.evaluateJavascript(READ_STORAGE_DUMP, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String json) {
                        JSONArray items = new JSONArray();
                        try {
                            // результат приходит строкой в JSON-кавычках — раскрываем её
                            String inner = new JSONObject("{\"v\":" + json + "}").getString("v");
                            // The script itself returns '[]' on its own error, so an empty list is
                            // also the normal result when storage cannot be read.
                            if (inner != null && !inner.isEmpty()) {
                                items = new JSONArray(inner);
                            }
                        } catch (Exception ignore) {
                            // разобрать не удалось — отдаём пустой список
                        }
                        JSObject out = new JSObject();
                        out.put("items", items);
                        call.resolve(out);
                    }
                });
            }
        });
    }

    /** Закрывает окно сессии и стирает cookie. */
    @PluginMethod
    public void close(PluginCall call) {
        // Teardown is posted to the main thread; the call resolves at once with closed true,
        // before the WebView is actually destroyed.
        destroySession();
        JSObject out = new JSObject();
        out.put("closed", true);
        call.resolve(out);
    }

    /** Отменяет идущий вход. */
    @PluginMethod
    public void cancel(PluginCall call) {
        // After settlement, including after openSite, nothing is cancelled, yet the call still
        // resolves with cancelled true.
        if (!settled) {
            fail("Вход отменён");
        }
        JSObject out = new JSObject();
        out.put("cancelled", true);
        call.resolve(out);
    }

    // ---------------------------------------------------------------------------
    // ОКНО БРАУЗЕРА
    // ---------------------------------------------------------------------------

    private void openDialog(final String url) {
        // Builds the full-screen dialog, its header and the WebView, installs the client that
        // enforces the domain list and records requests, then loads the url and starts the poller
        // and timeout, all inside one UI-thread runnable.
        final Activity activity = getActivity();
        if (activity == null) {
            fail("Нет активного окна приложения");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the hidden window of an earlier session is closed before a new one takes its place
                if (dialog != null) dialog.dismiss();
                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A back press cancels the dialog and so fails the sign-in through the listener
                // below; touches outside the dialog do not.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // After settlement fail returns at once, so this listener has no effect on
                        // a session that is already established.
                        fail("Вход отменён");
                    }
                });

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(Color.parseColor("#0b1120"));

                // Шапка: спиннер + пояснение, переключается под фазу сеанса.
                LinearLayout header = new LinearLayout(activity);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setPadding(24, 24, 24, 18);

                ProgressBar spinner = new ProgressBar(activity);
                spinner.getIndeterminateDrawable()
                        .setColorFilter(Color.parseColor("#f59e0b"), PorterDuff.Mode.MULTIPLY);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                spinner.setLayoutParams(sp);

                statusView = new TextView(activity);
                statusView.setText("Открываем Госуслуги…");
                statusView.setTextColor(Color.parseColor("#94a3b8"));
                statusView.setTextSize(12);
                statusView.setPadding(24, 12, 0, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                statusView.setLayoutParams(lp);

                header.addView(spinner);
                header.addView(statusView);

                // само WebView
                webView = new WebView(activity);
                WebSettings s = webView.getSettings();
                // JavaScript and DOM storage are needed by the sign-in pages, the request hook,
                // the fetch script and dumpStorage.
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setLoadWithOverviewMode(true);
                s.setUseWideViewPort(true);
                s.setCacheMode(WebSettings.LOAD_NO_CACHE);
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                cm.setAcceptThirdPartyCookies(webView, true);

                webView.setWebViewClient(new WebViewClient() {

                    // Every navigation the page starts is checked against isAllowed; a refused
                    // target fails the sign-in and returning true stops the navigation. The
                    // address given to loadUrl does not pass through here, which is why login
                    // checks it separately.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri u = request.getUrl();
                        if (!isAllowed(u)) {
                            fail("Система повела вход на посторонний домен ("
                                    + u.getHost() + "). Прервано, чтобы данные не ушли не туда.");
                            // After settlement fail does nothing, but returning true still keeps
                            // the session window off a foreign domain.
                            return true;
                        }
                        if (statusView != null) statusView.setText("Шаг входа: " + u.getHost());
                        return false;
                    }

                    // Each finished page triggers a cookie check right away, on top of the
                    // periodic poller.
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        takeCookie();
                    }

                    // хук ставим только на страницах хоста cookieUrl
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        if (url == null) return;
                        Uri u = Uri.parse(url);
                        // The hook goes only into pages whose host equals the cookieUrl host
                        // exactly; subdomains and the sign-in pages get none.
                        String cookieHost = Uri.parse(cookieUrl).getHost();
                        if (cookieHost == null || !isAllowed(u)) return;
                        if (!cookieHost.equalsIgnoreCase(String.valueOf(u.getHost()))) return;
                        installHook(view);
                    }

                    // Called on a background thread for every resource; requests whose path
                    // contains /services/, except OPTIONS preflights, are recorded, and the load
                    // always goes on through super.
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        try {
                            Uri u = request.getUrl();
                            String path = (u != null && u.getPath() != null) ? u.getPath() : "";
                            if (u != null && path.contains("/services/") && !"OPTIONS".equals(request.getMethod())) {
                                StringBuilder joined = new StringBuilder();
                                for (Map.Entry<String, String> hv : request.getRequestHeaders().entrySet()) {
                                    String name = hv.getKey() == null ? "" : hv.getKey().toLowerCase();
                                    // Any header whose name contains cookie is left out before
                                    // joining.
                                    if (name.contains("cookie")) continue;
                                    if (joined.length() > 0) joined.append('&');
                                    joined.append(hv.getKey()).append('=').append(hv.getValue());
                                }
                                // запоминаем метод, URL и заголовки без cookie
                                remember(new AbstractMap.SimpleEntry<>(
                                        request.getMethod() + " " + u.toString(), joined.toString()));
                            }
                        } catch (Exception ignore) {
                            // перехват не должен мешать загрузке
                        }
                        // Returning the default response means the request itself is never
                        // changed.
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Only main-frame failures fail the sign-in; errors for images or scripts
                        // are ignored, and after settlement fail does nothing.
                        if (request.isForMainFrame()) {
                            fail("Не загрузилась страница входа: "
                                    + (error.getDescription() == null
                                    ? String.valueOf(error.getErrorCode()) : error.getDescription()));
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Не обходим проверку сертификата — честно останавливаем вход.
                        handler.cancel();
                        // The load is cancelled before failing, so no content is shown over the
                        // refused certificate.
                        fail("Сертификат сервера входа не вызвал доверия. Вход прерван.");
                    }
                });

                // Height 0 with weight 1 gives the WebView all space below the header.
                LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                webView.setLayoutParams(wp);

                root.addView(header);
                root.addView(webView);
                dialog.setContentView(root);

                // окно на весь экран
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                // Added before the first load so the bridge object is present on the pages this
                // WebView loads.
                webView.addJavascriptInterface(new SekBridge(), BRIDGE_NAME);
                webView.loadUrl(url);
                dialog.show();

                // опрос cookie и таймаут входа
                ui.postDelayed(poller, 900);
                // The first cookie check comes after 900 ms and then every 700 ms through poller;
                // the timeout fails the sign-in after timeoutMs unless succeed or fail removed it
                // first.
                ui.postDelayed(timeout, timeoutMs);
            }
        });
    }

    private boolean isAllowed(Uri u) {
        if (u == null) return false;
        // A missing scheme becomes "" and is then refused by the http branch below.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        String host = u.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        // Schemes other than https and http, such as about: or data:, are refused outright.
        if (!"https".equals(scheme)) {
            if (!"http".equals(scheme)) return false;
            String ch = Uri.parse(cookieUrl).getHost();
            if (ch == null) return false;
            // по http пускаем только хост cookieUrl и его поддомены
            if (!(host.equalsIgnoreCase(ch) || host.endsWith("." + ch))) return false;
        }
        for (String suffix : allowedSuffixes) {
            String s = suffix == null ? "" : suffix.toLowerCase().trim();
            if (s.isEmpty()) continue;
            // Host and suffix are both lowercased, so the comparison ignores case.
            if (host.equals(s) || host.endsWith("." + s)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------
    // ЗАПРОСЫ ИЗНУТРИ СТРАНИЦЫ: FETCH() + JS-МОСТ
    // ---------------------------------------------------------------------------

    /** Строит JS, который делает fetch() из страницы; ответ кладётся в
     *  window.__sekResults и передаётся через BRIDGE_NAME.post вместе с токеном. */
    private String buildFetchScript(String id, String token, String method,
                                    String url, String body) {
        // A null method becomes GET and any other is uppercased. Method, id, token, url and body
        // all enter the script through JSONObject.quote, which turns them into escaped JavaScript
        // string literals so their quotes cannot end the literal.
        String m = method == null ? "GET" : method.toUpperCase();
        // A body is attached only when it is non-empty and the method is neither GET nor HEAD;
        // e.g. ("post", "{}") sends POST with the JSON content type, while ("GET", "{}") drops the
        // body.
        boolean hasBody = body != null && !body.isEmpty() && !"GET".equals(m) && !"HEAD".equals(m);

        // credentials same-origin sends the page's cookies only to its own origin, and the
        // no-store cache mode plus no-cache headers ask for a fresh response each time.
        StringBuilder js = new StringBuilder();
        js.append("(function(){")
                .append("var o={method:").append(JSONObject.quote(m))
                .append(",credentials:'same-origin',headers:{'Accept':'application/json'}};")
                .append("o.cache='no-store';o.headers['Cache-Control']='no-cache';o.headers['Pragma']='no-cache';")
                // __sekOurs — хук помечает такие запросы как наши (ours:true)
                .append("o.__sekOurs=true;");
        if (hasBody) {
            js.append("o.headers['Content-Type']='application/json;charset=UTF-8';")
                    .append("o.body=").append(JSONObject.quote(body)).append(";");
        }
        // push stores the answer in window.__sekResults, keeping the last 20, and also calls the
        // bridge; errors in either route are swallowed so the other can still deliver.
        js.append("var push=function(st,tx){")
                // ответ кладём в window.__sekResults — его забирает опрос
                .append("try{var a=window.__sekResults=window.__sekResults||[];a.push({id:")
                .append(JSONObject.quote(id))
                .append(",status:String(st),body:String(tx)});if(a.length>20)a.splice(0,a.length-20);}catch(e){}")
                // и сразу отдаём через мост с токеном; вызов без верного токена плагин отбросит
                .append("try{if(window.").append(BRIDGE_NAME).append("&&").append(BRIDGE_NAME).append(".post){window.")
                .append(BRIDGE_NAME).append(".post(").append(JSONObject.quote(token))
                .append(",").append(JSONObject.quote(id))
                .append(",String(st),String(tx));}}catch(e){}")
                .append("};")
                // тело читаем как текст: ответ может быть не JSON
                .append("fetch(").append(JSONObject.quote(url)).append(",o)")
                .append(".then(function(r){return r.text().then(function(t){push(r.status,t);},function(t){push(0,String(t));});})")
                .append(".catch(function(e){push(0,String(e&&e.message?e.message:e));});")
                .append("return true;})()");
        // Network failures and unreadable bodies push status 0 with the error text; HTTP errors
        // such as 404 still arrive with their real status and body text.
        return js.toString();
    }

    /** Разбирает ответы, собранные опросом, и завершает ждущие вызовы api(). */
    private void drainResults(String json) {
        // Parses the quoted array from READ_RESULTS_SCRIPT and resolves each pending call whose id
        // is listed; entries for unknown or already settled ids are skipped.
        if (json == null || json.isEmpty() || "null".equals(json)) return;
        try {
            // Same unwrapping as in buildSnapshot: the quoted string becomes the raw array text.
            String inner = new JSONObject("{\"v\":" + json + "}").getString("v");
            if (inner == null || inner.isEmpty()) return;
            JSONArray results = new JSONArray(inner);
            for (int i = 0; i < results.length(); i++) {
                JSONObject o = results.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", null);
                if (id == null) continue;
                // Removing before resolving means the bridge, this loop and the deadline can never
                // all settle one call.
                PluginCall c = pendingApi.remove(id);
                if (c == null) continue;
                int st;
                try {
                    // Status travels as a string; "200" becomes 200 and anything unparsable
                    // becomes 0.
                    st = Integer.parseInt(o.optString("status", "0"));
                } catch (NumberFormatException e) {
                    st = 0;
                }
                JSObject out = new JSObject();
                out.put("status", st);
                out.put("body", o.optString("body", ""));
                c.resolve(out);
            }
        } catch (Exception ignore) { /* битый ответ — пропускаем */ }
    }

    /** Опрашивает window.__sekResults, пока есть ждущие вызовы api(). */
    private final Runnable apiPoller = new Runnable() {
        // One polling step: it ends the chain when nothing is pending, the session is gone or
        // there is no activity; otherwise it reads the result queue and reschedules itself from
        // the callback.
        @Override
        public void run() {
            WebView wv = sessionWebView;
            if (pendingApi.isEmpty() || wv == null) {
                apiPolling = false;
                return;
            }
            Activity activity = getActivity();
            if (activity == null) {
                apiPolling = false;
                return;
            }
            // Set again here so api does not start a second chain while this read is in flight.
            apiPolling = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // READ_RESULTS_SCRIPT returns '' when the queue is empty, which
                        // drainResults ignores.
                        wv.evaluateJavascript(READ_RESULTS_SCRIPT, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                drainResults(value);
                                // пока есть ждущие вызовы — опрашиваем снова
                                if (!pendingApi.isEmpty() && sessionWebView != null) {
                                    // The next step follows in API_POLL_INTERVAL_MS, 250 ms, and
                                    // the chain goes on only while pendingApi has entries.
                                    ui.postDelayed(apiPoller, API_POLL_INTERVAL_MS);
                                } else {
                                    apiPolling = false;
                                }
                            }
                        });
                    } catch (Exception e) {
                        // If evaluation throws, polling stops; the next api call starts it again,
                        // and deadlines still reject calls left waiting.
                        apiPolling = false;
                    }
                }
            });
        }
    };

    /** Интервал опроса ответов api() (мс). */
    private static final long API_POLL_INTERVAL_MS = 250;

    /** JS-мост под именем BRIDGE_NAME: страница передаёт ответ fetch(); он
     *  принимается только с текущим bridgeToken. */
    public final class SekBridge {
        /**
         * Reached from page JavaScript off the main thread; all work is posted to the main thread,
         * where the other code touching pendingApi runs.
         */
        @JavascriptInterface
        public void post(final String token, final String id, final String status, final String body) {
            // вызов приходит не в главном потоке — переносим обработку туда
            ui.post(new Runnable() {
                @Override
                public void run() {
                    // Messages are dropped when no token exists or it differs, e.g. after close or
                    // after succeed replaced the sign-in token.
                    if (bridgeToken == null || token == null || !bridgeToken.equals(token)) return;
                    // An id already resolved by the poller or rejected by the deadline is missing
                    // here, so the message is ignored.
                    PluginCall c = pendingApi.remove(id);
                    if (c == null) return;
                    JSObject out = new JSObject();
                    int st;
                    try {
                        // An unparsable status becomes 0, as in drainResults.
                        st = Integer.parseInt(status);
                    } catch (NumberFormatException e) {
                        st = 0;
                    }
                    out.put("status", st);
                    out.put("body", body == null ? "" : body);
                    c.resolve(out);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------
    // ОПРОС И РЕЗУЛЬТАТ ВХОДА
    // ---------------------------------------------------------------------------

    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once settled; succeed and fail also remove it from the
            // handler.
            if (settled) return;
            // takeCookie may settle the sign-in, so settled is checked again before scheduling the
            // next check in 700 ms.
            takeCookie();
            if (settled) return;
            ui.postDelayed(this, 700);
        }
    };

    /**
     * Fires once, timeoutMs after the dialog opens, and fails the sign-in only if nothing settled
     * it first.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (settled) return;
            fail("Вход через Госуслуги не завершился за отведённое время. " +
                    "Попробуйте ещё раз или войдите паролем.");
        }
    };

    /** Если окно уже на хосте cookieUrl и cookie для него есть — завершает вход успехом. */
    private void takeCookie() {
        // Succeeds only when the window currently shows the cookieUrl host and the cookie store
        // holds at least one name=value pair for cookieUrl; otherwise it returns and waits for the
        // next check.
        if (settled || webView == null) {
            return;
        }
        String current = webView.getUrl();
        if (current == null) {
            return;
        }
        Uri u = Uri.parse(current);
        Uri cu = Uri.parse(cookieUrl);
        // The host comparison ignores case; a cookie set while the window is still on another
        // domain does not end the sign-in.
        if (u.getHost() == null || cu.getHost() == null
                || !u.getHost().equalsIgnoreCase(cu.getHost())) {
            return;
        }

        String cookies = CookieManager.getInstance().getCookie(cookieUrl);
        // e.g. "SID=abc" qualifies; an empty string or text without = does not.
        if (cookies == null || cookies.isEmpty() || cookies.indexOf('=') < 0) {
            return;
        }
        succeed(cookies);
    }

    /**
     * Отдаёт cookie вызову login. WebView не уничтожается: оно становится окном
     * сессии для api()/snapshot()/openSite(), а диалог лишь скрывается.
     */
    private void succeed(String cookie) {
        if (settled) {
            return;
        }
        settled = true;
        // Cancels the cookie poller and timeout scheduled by openDialog.
        ui.removeCallbacks(poller);
        ui.removeCallbacks(timeout);

        // Taken out of the field before resolving, which also lets a new login start.
        PluginCall call = pendingCall;
        pendingCall = null;

        // WebView входа становится окном сессии с новым ключом моста; прежнее окно сессии уничтожаем
        if (sessionWebView != null && sessionWebView != webView) sessionWebView.destroy();
        sessionWebView = webView;
        // A new token replaces the sign-in one, so bridge messages carrying the previous token are
        // refused from now on.
        bridgeToken = UUID.randomUUID().toString();

        // сбрасываем перехваченное при входе и открываем страницу студента
        captured.clear();
        // Requests intercepted during sign-in were discarded above; the window then loads the
        // student page under cookieUrl, and a load failure is ignored.
        if (sessionWebView != null) {
            try {
                sessionWebView.loadUrl(cookieUrl + "/students/student.html");
            } catch (Exception ignore) {
            }
        }

        // прячем диалог, оставляя WebView живым
        if (dialog != null) {
            // hide keeps the dialog and its WebView alive without showing them, unlike dismiss in
            // closeAndWipe; openSite shows them again.
            dialog.hide();
        }

        JSObject out = new JSObject();
        out.put("cookie", cookie);
        // plane reports whether a session window now exists; it is true whenever webView was
        // non-null at success.
        out.put("plane", sessionWebView != null);
        if (call != null) {
            call.resolve(out);
        }
    }

    /**
     * Rejects the login with reason once, cancels the timers and tears down the window and
     * cookies; later calls do nothing because settled is already true.
     */
    private void fail(String reason) {
        if (settled) {
            return;
        }
        settled = true;
        ui.removeCallbacks(poller);
        ui.removeCallbacks(timeout);

        PluginCall call = pendingCall;
        pendingCall = null;
        // Teardown is posted to the main thread, so the rejection below reaches the caller before
        // the window is actually gone.
        closeAndWipe();
        if (call != null) {
            call.reject(reason);
        }
    }

    /** Закрывает окно, уничтожает WebView и стирает все cookie. */
    private void closeAndWipe() {
        // Loading about:blank and clearing history before destroy leaves no page in the WebView;
        // removeAllCookies clears every cookie in the WebView store, not only those of cookieUrl,
        // and flush writes that to storage.
        ui.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) {
                        webView.stopLoading();
                        webView.loadUrl("about:blank");
                        webView.clearHistory();
                        webView.destroy();
                    }
                } catch (Exception ignore) {
                }
                webView = null;
                statusView = null;
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception ignore) {
                    // всё уже закрылось
                }
                dialog = null;
                try {
                    CookieManager cm = CookieManager.getInstance();
                    cm.removeAllCookies(null);
                    cm.flush();
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Закрывает окно сессии: отклоняет ждущие вызовы api(), уничтожает WebView
     * и стирает все cookie.
     */
    private void destroySession() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                // Each entry is removed before it is rejected, so a late bridge or poller answer
                // finds nothing to resolve.
                Iterator<Map.Entry<String, PluginCall>> it = pendingApi.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, PluginCall> e = it.next();
                    it.remove();
                    e.getValue().reject("Сеанс закрыт");
                }
                // With the token and session window cleared, api, snapshot, openSite and
                // dumpStorage reject from now on and the bridge drops every message.
                bridgeToken = null;
                sessionWebView = null;
                apiPolling = false;
                captured.clear();
                // Cancels a scheduled poll step; api deadlines already posted still fire but find
                // an empty map.
                ui.removeCallbacks(apiPoller);
                try {
                    if (webView != null) {
                        webView.stopLoading();
                        webView.loadUrl("about:blank");
                        webView.clearHistory();
                        webView.destroy();
                    }
                } catch (Exception ignore) {
                }
                webView = null;
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception ignore) {
                    // уже закрылось
                }
                dialog = null;
                statusView = null;
                try {
                    CookieManager cm = CookieManager.getInstance();
                    cm.removeAllCookies(null);
                    cm.flush();
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * При уничтожении плагина останавливает опросы и отклоняет все ждущие
     * вызовы, чтобы они не висели без ответа.
     */
    @Override
    protected void handleOnDestroy() {
        // Cancels every scheduled runnable so none acts on the plugin after destruction.
        super.handleOnDestroy();
        ui.removeCallbacks(poller);
        ui.removeCallbacks(timeout);
        ui.removeCallbacks(apiPoller);
        apiPolling = false;
        // A login still waiting is rejected; one already settled left pendingCall null.
        if (!settled && pendingCall != null) {
            PluginCall c = pendingCall;
            pendingCall = null;
            c.reject("Вход прерван: приложение закрылось");
        }
        // Pending api calls are rejected and then cleared, so their posted deadlines find nothing;
        // the WebView and cookies are left as they are.
        for (Map.Entry<String, PluginCall> e : pendingApi.entrySet()) {
            e.getValue().reject("Вход прерван: приложение закрылось");
        }
        pendingApi.clear();
    }
}
