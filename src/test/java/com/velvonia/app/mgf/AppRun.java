package com.velvonia.app.mgf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.Pref;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Does the host's part in the tests: the stand-in server, the launcher, the main looper. */
public final class AppRun {

    private AppRun() {
    }

    private static TalkApp lastApp;

    /**
     * Starts the stand-in server and the broker (once per JVM), and grants what a user grants. Each test
     * is a new phone: the previous test's app stops talking to the server, and no account is signed in.
     */
    public static void host() {
        StubServer.start();
        if (lastApp != null) {
            lastApp.getRequestQueue().cancelAll(request -> true);
            lastApp.getRequestQueue().stop();
        }
        post("http://lb.talk-server.example:9001/stub/signout", "");
        Application app = RuntimeEnvironment.getApplication();
        lastApp = (TalkApp) app;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS, Manifest.permission.SEND_SMS);
    }

    /** Runs the main looper while Volley's threads talk to the stand-in, until the condition holds. */
    public static void idleUntil(BooleanSupplier done) {
        // Robolectric's clock stands still while the looper is paused: count the 10 ms naps instead.
        int naps = 2000;
        while (!done.getAsBoolean()) {
            if (naps-- == 0) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            serve();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Plays the system's part from an activity on: opens each app activity that is started, hands each
     * result back to the one that asked for it, and answers an outside screen (a sign-in service, the
     * store, the camera) as a user who backs out would. Returns the first started activity of the type.
     */
    public static <T extends Activity> T runUntil(Activity from, Class<T> until) {
        java.util.List<Activity> live = new java.util.ArrayList<>();
        java.util.Map<Activity, Object[]> callers = new java.util.HashMap<>();
        live.add(from);
        for (int naps = 3000; naps > 0; naps--) {
            shadowOf(Looper.getMainLooper()).idle();
            if (stopWhen != null && stopWhen.getAsBoolean()) {
                return null;
            }
            serve();
            // Started intents are queued for the whole app: the starter is the activity on top.
            Activity top = live.get(live.size() - 1);
            org.robolectric.shadows.ShadowActivity.IntentForResult next =
                    shadowOf(top).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                String name = next.intent.getComponent().getClassName();
                if (name.equals(until.getName())) {
                    return until.cast(Robolectric.buildActivity(until, next.intent).setup().get());
                }
                Class<? extends Activity> type = appActivity(name);
                if (type != null) {
                    Activity started = Robolectric.buildActivity(type, next.intent).setup().get();
                    callers.put(started, new Object[] {top, next.requestCode, next.intent});
                    live.add(started);
                } else if (next.requestCode >= 0) {
                    shadowOf(top).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            for (Activity a : new java.util.ArrayList<>(live)) {
                if (a.isFinishing() && live.size() > 1 && live.remove(a)) {
                    Object[] caller = callers.get(a);
                    if (caller != null && (int) caller[1] >= 0) {
                        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[2],
                                shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + until.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(String name) {
        try {
            Class<?> c = Class.forName(name);
            return name.startsWith("com.velvonia.app.mgf.") && Activity.class.isAssignableFrom(c)
                    ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Builds and shows the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from the launcher. */
    public static ActivityController<SplashActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** Sets the stand-in server's state (e.g. serverDown, versionForced); an empty value clears it. */
    public static void state(String key, String value) {
        post("http://lb.talk-server.example:9001/stub/state", key + "=" + value);
    }

    /** Signs up an account on the stand-in server, as another phone would, and returns its JSON. */
    public static String register(String email, String password, String name) {
        return post("https://api.signup.example:9002/user/registration", "email=" + email + "&password=" + password
                + "&name=" + name + "&gender=F&birthday=631152000000&nation=USA&lives=USA&nativeLang=en"
                + "&practiceLang=ko&practiceLevel=2&snsType=A&timeZone=UTC");
    }

    /** The state of a user who signed up and signed in on this phone earlier: an account, auto sign-in. */
    public static Account signIn(String email, String password, String name) {
        register(email, password, name);
        String json = post("https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        Application app = RuntimeEnvironment.getApplication();
        Account.saveAccount(app, json);
        Pref.save(app, "pref_key_str_account_email", email);
        Pref.save(app, "pref_key_str_account_pw", android.util.Base64.encodeToString(
                password.getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT));
        Pref.save(app, "pref_key_str_account_type", "A");
        Pref.save(app, "pref_key_bool_auto_login_enabled", true);
        return Account.getSavedAccount(app);
    }

    /** The main screen, as the splash screen opens it after signing in. */
    public static MainActivity main() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("passed_splash", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Sends one request to the stand-in server and returns the answer's text. */
    public static String post(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json"
                    : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static BooleanSupplier stopWhen;

    /** Plays the system's part as runUntil does, until the condition holds (e.g. a refusal shows). */
    public static void runUntil(Activity from, BooleanSupplier done) {
        stopWhen = done;
        try {
            runUntil(from, Activity.class);
        } finally {
            stopWhen = null;
        }
    }

    private static final java.util.Map<String, android.app.Service> SERVICES = new java.util.HashMap<>();
    private static Application servicesApp;

    /**
     * Plays the system's part for the app's own services: each is created once, a bindService call gets
     * its binder, and each startService intent for it reaches its onStartCommand (in idleUntil and
     * runUntil). Returns the first service.
     */
    @SafeVarargs
    public static android.app.Service services(Class<? extends android.app.Service>... types) {
        Application app = RuntimeEnvironment.getApplication();
        SERVICES.clear();
        servicesApp = app;
        android.app.Service first = null;
        for (Class<? extends android.app.Service> type : types) {
            android.app.Service s = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), s.onBind(intent));
            SERVICES.put(type.getName(), s);
            first = first == null ? s : first;
        }
        return first;
    }

    /** Hands the intents started for the served services to them. */
    public static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesApp != app || SERVICES.isEmpty()) {
            return;
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            android.app.Service s = next.getComponent() == null ? null
                    : SERVICES.get(next.getComponent().getClassName());
            if (s != null) {
                s.onStartCommand(next, 0, 1);
            }
        }
    }
}
