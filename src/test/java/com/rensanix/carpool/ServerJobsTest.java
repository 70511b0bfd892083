/*
 * Robolectric tests of the service's server calls against a MockWebServer bound to the host and
 * port of Constants.RAILS_API_ADDRESS. The dispatcher records each request's Authorization header
 * and answers from a per-path queue of scripted replies, falling back to a plain OK. Tests drive
 * the app through CarpoolDevice by launching it, answering the account chooser, firing alarms and
 * idling the looper. They then read request bodies per path with posted and decode pushed events
 * with events and hasEcho. Covered are registration, event pushes and their failures, upgrades,
 * drawer links, the waiting dialog, the daily checkpoint, shutdown, and token sharing and retries.
 */
package com.rensanix.carpool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3, 6, 7, 8, 10, 11 and 12: the server calls, answered by a MockWebServer on 127.0.0.1 where
 * the build points Constants.RAILS_API_ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    MockWebServer server;
    /**
     * Scripted replies per request path, served in the order added; the dispatcher polls them on
     * the server's thread.
     */
    final Map<String, ArrayDeque<MockResponse>> replies = new HashMap<>();
    /**
     * Requests taken from the server but not yet returned by a posted call for their own path.
     */
    final List<RecordedRequest> requests = new ArrayList<>();
    /**
     * A synchronized set, since the dispatcher adds to it on the server's thread while the test
     * reads it.
     */
    final java.util.Set<String> credentials = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    CarpoolDevice device;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                credentials.add(request.getHeader("Authorization"));
                ArrayDeque<MockResponse> queue = replies.get(request.getPath());
                // A path with nothing queued still gets a 200 with body OK, so calls the test does
                // not script succeed.
                return (queue == null || queue.isEmpty()) ? new MockResponse().setBody("OK") : queue.poll();
            }
        });
        URI api = URI.create(Constants.RAILS_API_ADDRESS);
        // Binding the exact host and port of the API address lets the app's requests reach this
        // server unchanged.
        server.start(InetAddress.getByName(api.getHost()), api.getPort());
        // The device is set up only once the server is listening, with Play services present.
        device = new CarpoolDevice(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void reply(String path, MockResponse response) {
        // Replies queue in call order, so two reply calls for one path answer its first and second
        // requests.
        replies.computeIfAbsent(path, k -> new ArrayDeque<>()).add(response);
    }

    /** The requests that reached the server since the last call, for one path. */
    List<JSONObject> posted(String path) throws Exception {
        RecordedRequest r;
        // Drains every request received so far, waiting up to 200 ms for each; the loop ends at
        // the first wait that times out.
        while ((r = server.takeRequest(200, TimeUnit.MILLISECONDS)) != null) {
            requests.add(r);
        }
        List<JSONObject> bodies = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getPath().equals(path)) {
                // Bodies are parsed as JSON objects, so every request on the asked path must carry
                // one.
                bodies.add(new JSONObject(request.getBody().readUtf8()));
            }
        }
        // Returned requests are dropped, so the next call for this path sees only newer ones;
        // requests for other paths stay.
        requests.removeIf(request -> request.getPath().equals(path));
        return bodies;
    }

    /** Launched, with the account chooser answered: the service registers. */
    MainActivity registered() {
        MainActivity activity = device.launch(true);
        // Answering the chooser with the device's account is what makes the service keep the email
        // and register.
        device.chooseAccount(CarpoolDevice.ACCOUNT);
        return activity;
    }

    /** Launched with an email the service saved before. */
    MainActivity relaunched(String email) {
        // Writes the email into the service's saved state before launch, so the service starts
        // with it already set.
        new TrackingServiceSavableState().setEmail(email);
        return device.launch(true);
    }

    /** The unpacked events of one type in a push's payload. */
    static List<byte[]> events(JSONObject push, String type) throws Exception {
        JSONObject payload = push.getJSONObject("payload");
        List<byte[]> events = new ArrayList<>();
        JSONArray array = payload.optJSONArray(type);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each event is a Base64 string without line breaks; a type missing from the payload
            // gives an empty list.
            events.add(Base64.decode(array.getString(i), Base64.NO_WRAP));
        }
        return events;
    }

    static boolean hasEcho(JSONObject push, String text) throws Exception {
        for (byte[] event : events(push, "echo")) {
            // The echo text is compared from byte 14 on, read as UTF-8.
            if (new String(event, 14, event.length - 14, StandardCharsets.UTF_8).equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickedAccountIsSavedAlarmsAreSetAndTheServiceRegisters() throws Exception {
        // After registration the email is kept, the pulse, push and daily checkpoint alarms are
        // set, and exactly one ping has gone out.
        registered();

        assertEquals(CarpoolDevice.ACCOUNT, device.service().getEmail());
        assertNotNull(device.alarm("com.rensanix.carpool.PULSE_ALARM"));
        assertNotNull(device.alarm("com.rensanix.carpool.SERVER_PUSH_ALARM"));
        assertNotNull(device.alarm("com.rensanix.carpool.DAILY_CHECKPOINT_ALARM"));
        List<JSONObject> pings = posted("/ping");
        assertEquals(1, pings.size());
        assertEquals(device.service().getAppInstallId(), pings.get(0).getString("install_id"));
        assertEquals("google", pings.get(0).getString("provider"));
        assertEquals("alpha-0.68", pings.get(0).getString("app_version"));
        assertFalse(pings.get(0).getString("token").isEmpty());
        // Every request so far carried the same Basic credentials, built from the app id and
        // password.
        assertEquals(java.util.Collections.singleton(okhttp3.Credentials.basic(Constants.APP_ID, Constants.APP_PASSWORD)),
                credentials);
    }

    @Test
    public void pushAlarmSendsTheQueuedEventsAndSetsTheNextPush() throws Exception {
        registered();
        // Trigger time of the push alarm set at registration, compared below with the one set
        // after this push.
        long first_push = device.alarm("com.rensanix.carpool.SERVER_PUSH_ALARM").getTriggerAtMs();

        // Moves the clock on one second, so the next push alarm is computed from a later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        device.fireAlarm("com.rensanix.carpool.SERVER_PUSH_ALARM");

        List<JSONObject> pushes = posted("/events");
        assertEquals(1, pushes.size());
        // The first push carries the echo queued when the service started.
        assertTrue(hasEcho(pushes.get(0), "SERVICE STARTUP"));
        assertTrue(device.alarm("com.rensanix.carpool.SERVER_PUSH_ALARM").getTriggerAtMs() > first_push);
    }

    @Test
    public void failedPushesPutTheEventsBack() throws Exception {
        registered();
        // Three scripted failures in order; pushes after them fall back to the OK default.
        reply("/events", new MockResponse().setResponseCode(401).setBody("INVALID TOKEN"));
        reply("/events", new MockResponse().setResponseCode(500));
        reply("/events", new MockResponse().setResponseCode(401).setBody("UNAUTHORIZED APP"));

        // Pushes one and two meet INVALID TOKEN and then the 500; the next two meet UNAUTHORIZED
        // APP and then the default OK.
        device.fireAlarm("com.rensanix.carpool.SERVER_PUSH_ALARM");
        device.fireAlarm("com.rensanix.carpool.SERVER_PUSH_ALARM");
        List<JSONObject> pushes = posted("/events");
        assertEquals(2, pushes.size());
        // INVALID TOKEN: the events come back and a new token is fetched.
        assertTrue(hasEcho(pushes.get(1), "SERVICE STARTUP"));
        assertNotEquals(pushes.get(0).getString("token"), pushes.get(1).getString("token"));

        // 500 puts them back too; UNAUTHORIZED APP is reported and they are gone.
        device.fireAlarm("com.rensanix.carpool.SERVER_PUSH_ALARM");
        device.fireAlarm("com.rensanix.carpool.SERVER_PUSH_ALARM");
        pushes = posted("/events");
        assertTrue(hasEcho(pushes.get(0), "SERVICE STARTUP"));
        assertFalse(hasEcho(pushes.get(1), "SERVICE STARTUP"));

        // An unreachable server is a failure as well.
        device.service().event_queues_m.addEvent(new com.rensanix.carpool.internal.EventEchoString("OFFLINE"), "echo");
        // With the server shut down the push cannot connect. setCheckpoint's returned text still
        // names the echo queue, which shows the events were kept; that text is also the
        // assertion's message.
        server.shutdown();
        device.fireAlarm("com.rensanix.carpool.SERVER_PUSH_ALARM");
        String staged = device.service().event_queues_m.setCheckpoint();
        assertTrue(staged, staged.contains("\"echo\""));
    }

    @Test
    public void upgradeOfferedOnConnectDownloadsTheApkAndOpensTheInstaller() throws Exception {
        for (int offer = 0; offer < 2; offer++) {
            // Scripted twice: once for the offer at connect, once for the offer at the next daily
            // check.
            reply("/version", new MockResponse().setBody("UPGRADE").setHeader("Location", "/apk/carpool-alpha-0.69.apk"));
            reply("/apk/carpool-alpha-0.69.apk", new MockResponse().setBody("APK BYTES"));
        }
        MainActivity activity = relaunched(CarpoolDevice.ACCOUNT);

        // The version check on connect sends the running version and gets the UPGRADE reply, which
        // raises the upgrade dialog.
        assertEquals("alpha-0.68", posted("/version").get(0).getString("app_version"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_suggest_upgrade_title), shadowOf(dialog).getTitle().toString());
        // The Location header is kept as the upgrade link until the offer is answered.
        assertEquals("/apk/carpool-alpha-0.69.apk", device.service().getUpgradeLink());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        CarpoolDevice.idle();

        // Accepting clears the link, writes the body to Download under the link's file name, and
        // opens a VIEW intent on that file with the APK MIME type.
        assertNull(device.service().getUpgradeLink());
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/carpool-alpha-0.69.apk");
        assertEquals("APK BYTES", new String(java.nio.file.Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());

        // Offered again at the next daily check: the second download writes the file anew.
        device.fireAlarm("com.rensanix.carpool.DAILY_CHECKPOINT_ALARM");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog instance appears, and accepting it writes the same file again.
        assertNotEquals(dialog, again);
        again.getButton(Dialog.BUTTON_POSITIVE).performClick();
        CarpoolDevice.idle();
        assertEquals("APK BYTES", new String(java.nio.file.Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals(apk.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void failedApkDownloadOpensNoInstaller() throws Exception {
        reply("/version", new MockResponse().setBody("UPGRADE").setHeader("Location", "/apk/carpool-alpha-0.69.apk"));
        // A 404 for the APK fails the download, so no installer is started.
        reply("/apk/carpool-alpha-0.69.apk", new MockResponse().setResponseCode(404).setBody("Not Found"));
        MainActivity activity = relaunched(CarpoolDevice.ACCOUNT);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        CarpoolDevice.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ignoredUpgradeClearsTheLink() throws Exception {
        reply("/version", new MockResponse().setBody("UPGRADE").setHeader("Location", "/apk/carpool-alpha-0.69.apk"));
        MainActivity activity = relaunched(CarpoolDevice.ACCOUNT);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        CarpoolDevice.idle();

        // No clears the link and starts no activity.
        assertNull(device.service().getUpgradeLink());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerDataLinksAskTheServerAndOpenTheLink() throws Exception {
        // Two Location answers in order, relative paths for the map and then the data request.
        reply("/my/link", new MockResponse().setHeader("Location", "my/map/abc"));
        reply("/my/link", new MockResponse().setHeader("Location", "my/data/abc"));
        MainActivity activity = registered();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_week, 0);
        CarpoolDevice.idle();
        nav.getMenu().performIdentifierAction(R.id.nav_data, 0);
        CarpoolDevice.idle();

        List<JSONObject> links = posted("/my/link");
        assertEquals("map", links.get(0).getString("request_type"));
        assertEquals("data", links.get(1).getString("request_type"));
        // The week item asks for a map covering one hour, 60 * 60 * 1000 ms.
        assertEquals(60 * 60 * 1000, links.get(0).getInt("request_duration_ms"));
        // Kept as a set because the order of the two started activities is not checked; each
        // relative path comes back joined to the site's base address.
        java.util.Set<String> opened = new java.util.HashSet<>();
        opened.add(shadowOf(activity).getNextStartedActivity().getDataString());
        opened.add(shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(
                "http://www.rideshare.example/my/map/abc", "http://www.rideshare.example/my/data/abc")), opened);
        // The waiting dialog is gone once both answers have arrived.
        assertNull(activity.getFragmentManager().findFragmentByTag("WaitingOnServerDialog"));
    }

    @Test
    public void waitingDialogCancelClosesIt() {
        MainActivity activity = registered();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_week, 0);
        // The dialog shows before the service takes the request.
        DialogFragment waiting;
        // Runs one looper task at a time and stops as soon as the dialog is visible, before the
        // rest of the queued work runs.
        do {
            shadowOf(Looper.getMainLooper()).runOneTask();
            waiting = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WaitingOnServerDialog");
        } while (waiting == null || !waiting.isVisible());

        // Cancel removes the dialog, and no link opens afterwards.
        waiting.getView().findViewById(R.id.cancel_waiting_on_server).performClick();
        CarpoolDevice.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("WaitingOnServerDialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dailyCheckpointDeletesOldLogsAndChecksTheVersion() throws Exception {
        registered();
        // Logs live in the app's external data folder, one file per day, named by
        // MyLogger.getLogfileName from a day offset.
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rensanix.carpool/logs");
        File old = new File(logs, MyLogger.getLogfileName(-7));
        File week = new File(logs, MyLogger.getLogfileName(-6));
        // Files for seven and six days back. createNewFile returns false if a file already exists,
        // which fails the test.
        assertTrue(old.createNewFile() && week.createNewFile());
        // Clears earlier version requests so that the count below holds only the checkpoint's.
        posted("/version");

        device.fireAlarm("com.rensanix.carpool.DAILY_CHECKPOINT_ALARM");

        // Seven days back is deleted, six days back is kept, and today's file exists.
        assertFalse(old.exists());
        assertTrue(week.exists());
        assertTrue(new File(logs, MyLogger.getLogfileName(0)).exists());
        assertEquals(1, posted("/version").size());
    }

    @Test
    public void turnOffPushesTheLastEventsStopsTheServiceAndClosesTheApp() throws Exception {
        // The app's one wake lock is static: this run starts with a new one.
        java.lang.reflect.Field wakelock = MyApplication.class.getDeclaredField("wakelock");
        wakelock.setAccessible(true);
        wakelock.set(null, null);
        MainActivity activity = registered();
        // The saved intent of the notification's first action is handed to the activity as a new
        // intent, which opens the shutdown dialog.
        Intent turn_off = shadowOf(shadowOf(device.service()).getLastForegroundNotification().actions[0].actionIntent)
                .getSavedIntent();
        device.activity_controller.newIntent(turn_off);
        CarpoolDevice.idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        CarpoolDevice.idle();

        // Yes pushes a last batch holding the shutdown echo, stops the service, releases the wake
        // lock and leaves through ExitActivity.
        List<JSONObject> pushes = posted("/events");
        assertEquals(1, pushes.size());
        assertTrue(hasEcho(pushes.get(0), "SERVICE SHUTDOWN"));
        assertTrue(shadowOf(device.service()).isStoppedBySelf());
        assertFalse(((PowerManager.WakeLock) wakelock.get(null)).isHeld());
        assertTrue(activity.isFinishing());
        assertEquals(ExitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callsQueueWhileATokenIsFetchedAndShareIt() throws Exception {
        registered();
        posted("/ping");
        RemoteActionManager ram = device.service().remote_action_manager_m;
        // A new AuthTokenManager holds no token yet, so the calls below must wait for a fetch.
        ram.auth_token_manager_m = new AuthTokenManager(ram, CarpoolDevice.ACCOUNT);

        // Two pings made before the looper runs wait on one fetch; the third, made after it,
        // reuses the token, so all three carry the same token.
        ram.invoke(new Bundle(), RemoteActionManager.REMOTE_ACTION_PING);
        ram.invoke(new Bundle(), RemoteActionManager.REMOTE_ACTION_PING);
        CarpoolDevice.idle();
        ram.invoke(new Bundle(), RemoteActionManager.REMOTE_ACTION_PING);
        CarpoolDevice.idle();

        List<JSONObject> pings = posted("/ping");
        assertEquals(3, pings.size());
        assertEquals(pings.get(0).getString("token"), pings.get(1).getString("token"));
        assertEquals(pings.get(0).getString("token"), pings.get(2).getString("token"));
    }

    @Test
    public void failedTokenFetchIsRetriedThreeTimesASecondApart() throws Exception {
        // The saved email is not an account of the device, so the sign-in service refuses it.
        relaunched("stranger@example.com");
        // Cleared so that only failures logged after launch are seen.
        ShadowLog.clear();

        // At 2.5 s the failure is not yet logged and by 3 s it is, after the retries a second
        // apart; no ping reaches the server meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(pingFailedWithoutToken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(pingFailedWithoutToken());
        assertTrue(posted("/ping").isEmpty());

        // A retry that finds the account succeeds.
        device.service().remote_action_manager_m.auth_token_manager_m.email_m = CarpoolDevice.ACCOUNT;
        device.service().remote_action_manager_m.invoke(new Bundle(), RemoteActionManager.REMOTE_ACTION_PING);
        CarpoolDevice.idle();
        assertEquals(1, posted("/ping").size());
    }

    /**
     * True once the carpool log tag holds an entry ending in RemoteActionPing.onHttpFailure()
     * [null].
     */
    static boolean pingFailedWithoutToken() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("carpool")) {
            if (item.msg.endsWith("RemoteActionPing.onHttpFailure() [null]")) {
                return true;
            }
        }
        return false;
    }
}
