/*
 * Drives each CxShell call the way the page does, through the Page helper under Robolectric. A
 * test starts MainActivity from a launcher or view intent, sends JSON calls through Capacitor's
 * bridge, and plays the system's part: permission and camera results, back events, sensor events
 * and exit records. It then reads the answer the shell evaluated in the web view. FileProvider's
 * static root cache is emptied before every test, and swings feeds timed accelerometer events to
 * check for a shake.
 */
package sa.cx.reporter.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Each job of CxShell, run from the app's start with the calls sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class CxShellPluginTest {
    /**
     * The app's own scheme with the auth host; the tests expect only this form to reach the page
     * as an authRedirect event.
     */
    private static final String REDIRECT = "sa.cx.reporter.field://auth?code=42";

    /**
     * A VIEW intent in the BROWSABLE category, the shape a browser sends when it follows a link
     * into the app.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** FileProvider keeps its roots statically, while each test has a new cache folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static map. Without clearing it, a root resolved in an
        // earlier test would still point at that test's deleted cache folder, and URIs built here
        // would not map to this test's files.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Fails the test unless the call failed, then returns the error code. A JSONException is
     * thrown if the answer carries no error object.
     */
    private static String errorCode(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void redirectUriOpensTheRunningMainActivity() {
        // Resolving the redirect must land on MainActivity in singleTask mode. A redirect that
        // arrives while the app runs then goes to the existing activity as a new intent rather
        // than opening a second one.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view(REDIRECT), 0);
        assertEquals(MainActivity.class.getName(), r.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, r.activityInfo.launchMode);
    }

    @Test
    public void redirectAtLaunchIsKeptForTheListenerAddedAfterLoad() throws Exception {
        // The redirect arrives in the launch intent, before the page has any listener, so the
        // shell must keep it until a listener is added.
        Page page = Page.start(view(REDIRECT));
        JSONObject event = page.answer(page.listen("authRedirect"));
        assertEquals(REDIRECT, event.getJSONObject("data").getString("url"));
    }

    @Test
    public void redirectWhileRunningReachesThePageAndOtherUrisDoNot() throws Exception {
        Page page = Page.start(Page.launcher());
        String id = page.listen("authRedirect");
        // No script may be evaluated for the other host or for the https scheme, so the last
        // script must stay what it was after listen.
        String before = page.lastJs();
        page.controller.newIntent(view("sa.cx.reporter.field://other?code=1"));
        page.controller.newIntent(view("https://auth/?code=1"));
        Page.idle();
        assertEquals(before, page.lastJs());
        page.controller.newIntent(view(REDIRECT));
        assertEquals(REDIRECT, page.answer(id).getJSONObject("data").getString("url"));
    }

    @Test
    public void takePhotoAsksForTheCameraAndARefusalIsPermissionDenied() throws Exception {
        Page page = Page.start(Page.launcher());
        String id = page.send("takePhoto", "{}");
        Intent ask = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // A result of -1 is PackageManager.PERMISSION_DENIED for the one CAMERA permission asked.
        shadowOf(page.activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.CAMERA })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { -1 }));
        assertEquals("PERMISSION_DENIED", errorCode(page.answer(id)));
    }

    @Test
    public void takePhotoAnswersThePhotographOrWhyThereIsNone() throws Exception {
        // With CAMERA already granted, the first started activity is the camera itself, not a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page page = Page.start(Page.launcher());
        ShadowActivity activity = shadowOf(page.activity);
        String id = page.send("takePhoto", "{}");
        Intent camera = activity.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("back", camera.getStringExtra("camerafacing"));
        assertEquals(0, camera.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        assertFalse(camera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", true));
        // The mask keeps only the two grant flags, so any other flags the shell sets do not affect
        // the comparison.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                camera.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://sa.cx.reporter.field.fileprovider/cxcamera/" + uri.getLastPathSegment(), uri.toString());
        // The test writes the bytes where the camera app would, in the cxcamera folder of the
        // cache directory, under the file name taken from the URI.
        File photo = new File(new File(page.activity.getCacheDir(), "cxcamera"), uri.getLastPathSegment());
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        Files.write(photo.toPath(), jpeg);
        // The result carries no data intent, so the shell has to read the photo from the file it
        // handed out.
        activity.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP),
                page.answer(id).getJSONObject("data").getString("dataUrl"));
        // The photo file is removed once its bytes have been answered.
        assertFalse(photo.exists());

        id = page.send("takePhoto", "{}");
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", errorCode(page.answer(id)));

        id = page.send("takePhoto", "{}");
        // RESULT_OK with nothing written at the new URI must answer NO_PHOTO rather than an empty
        // image.
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("NO_PHOTO", errorCode(page.answer(id)));
    }

    @Test
    public void shareWritesTheFileAndOffersItThroughTheChooser() throws Exception {
        Page page = Page.start(Page.launcher());
        assertTrue(page.call("share", "{\"name\":\"old.json\",\"text\":\"1\"}").getBoolean("success"));
        assertTrue(page.call("share", "{\"name\":\"report.json\",\"text\":\"{}\",\"subject\":\"Site 4\","
                + "\"to\":\"qa@example.com\"}").getBoolean("success"));
        File dir = new File(page.activity.getCacheDir(), "cxshare");
        // Only report.json is left, so the earlier old.json was removed when the second share
        // wrote its file.
        assertEquals(Arrays.asList("report.json"), Arrays.asList(dir.list()));
        assertEquals("{}", new String(Files.readAllBytes(new File(dir, "report.json").toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, which carries the content URI, the subject and the
        // recipient list.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://sa.cx.reporter.field.fileprovider/cxshare/report.json",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Site 4", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("qa@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A name that climbs out of the share folder is refused before anything is written.
        assertEquals("BAD_NAME", errorCode(page.call("share", "{\"name\":\"../report.json\",\"text\":\"{}\"}")));
    }

    @Test
    public void backGoesToThePageWhileOnAndToTheSystemWhileOff() throws Exception {
        Page page = Page.start(Page.launcher());
        String id = page.listen("back");
        assertTrue(page.call("setBack", "{\"enabled\":true}").getJSONObject("data").getBoolean("enabled"));
        OnBackPressedDispatcher dispatcher = page.activity.getOnBackPressedDispatcher();
        // The arguments are touch x, touch y, progress and edge; starting a back gesture reaches
        // the listener as the start phase.
        dispatcher.dispatchOnBackStarted(new BackEventCompat(0f, 300f, 0f, BackEventCompat.EDGE_LEFT));
        assertEquals("start", page.answer(id).getJSONObject("data").getString("phase"));
        dispatcher.dispatchOnBackProgressed(new BackEventCompat(40f, 300f, 0.5f, BackEventCompat.EDGE_RIGHT));
        JSONObject progress = page.answer(id).getJSONObject("data");
        assertEquals("progress", progress.getString("phase"));
        assertEquals(0.5, progress.getDouble("progress"), 0);
        assertEquals(BackEventCompat.EDGE_RIGHT, progress.getInt("edge"));
        dispatcher.dispatchOnBackCancelled();
        assertEquals("cancel", page.answer(id).getJSONObject("data").getString("phase"));
        // While enabled, a completed back goes to the page as invoke and the activity keeps
        // running.
        dispatcher.onBackPressed();
        assertEquals("invoke", page.answer(id).getJSONObject("data").getString("phase"));
        assertFalse(page.activity.isFinishing());

        page.call("setBack", "{\"enabled\":false}");
        // Once disabled, the shell's callback no longer takes back, and the system default
        // finishes the activity.
        dispatcher.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void gestureExclusionTakesTheRectsAndAMalformedEntryRejectsTheCall() throws Exception {
        Page page = Page.start(Page.launcher());
        // Each entry becomes Rect(x, y, x + w, y + h), so the first gives (10, 20, 40, 60). The
        // second has zero width and is dropped, which leaves n at 1.
        JSONObject answer = page.call("setGestureExclusion",
                "{\"rects\":[{\"x\":10,\"y\":20,\"w\":30,\"h\":40},{\"x\":5,\"y\":5,\"w\":0,\"h\":9}]}");
        assertEquals(1, answer.getJSONObject("data").getInt("n"));
        assertEquals(Collections.singletonList(new Rect(10, 20, 40, 60)), page.webView.getSystemGestureExclusionRects());
        // The bare 7 is not an object, so the whole call fails and the rects set before stay in
        // place.
        answer = page.call("setGestureExclusion", "{\"rects\":[{\"x\":1,\"y\":1,\"w\":9,\"h\":9},7]}");
        assertFalse(answer.getBoolean("success"));
        assertEquals(Collections.singletonList(new Rect(10, 20, 40, 60)), page.webView.getSystemGestureExclusionRects());
    }

    @Test
    public void openExternalOpensOnlyHttpAddressesInABrowser() throws Exception {
        Page page = Page.start(Page.launcher());
        assertTrue(page.call("openExternal", "{\"url\":\"https://example.com/help\"}").getBoolean("success"));
        Intent open = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/help", open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A file URL is refused, and no activity is started for it.
        assertFalse(page.call("openExternal", "{\"url\":\"file:///sdcard/x\"}").getBoolean("success"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // From here Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent. The http address then has no handler, and the call must answer failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(page.call("openExternal", "{\"url\":\"http://example.com\"}").getBoolean("success"));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-mdpi")
    public void captureScalesTheWindowDownWithinItsBounds() throws Exception {
        // Created only, so the capture is sent before the web view is attached to a window.
        Page page = Page.created(Page.launcher());
        String id = page.send("capture", "{}");
        // The answer reaches the web view once it is in a window.
        assertEquals("NO_WINDOW", errorCode(page.show().answer(id)));
        // The window is 400 by 600 pixels. A maxWidth of 100 still yields 320 wide, so the test
        // expects the width raised to 320 and the height scaled by the same 0.8 to 480.
        JSONObject shot = page.call("capture", "{\"maxWidth\":100,\"quality\":100}").getJSONObject("data");
        assertEquals(320, shot.getInt("width"));
        assertEquals(480, shot.getInt("height"));
        assertTrue(shot.getString("dataUrl").startsWith("data:image/jpeg;base64,/9j/"));
        String q90 = page.call("capture", "{\"maxWidth\":100,\"quality\":90}").getJSONObject("data").getString("dataUrl");
        assertTrue(shot.getString("dataUrl").equals(q90)); // 100 is taken as 90
        String q10 = page.call("capture", "{\"maxWidth\":100,\"quality\":10}").getJSONObject("data").getString("dataUrl");
        String q40 = page.call("capture", "{\"maxWidth\":100,\"quality\":40}").getJSONObject("data").getString("dataUrl");
        assertTrue(q40.equals(q10)); // 10 is taken as 40
        assertFalse(q40.equals(q90));
    }

    /** Swings of 3 g, each the given milliseconds after the one before; whether the page heard a shake. */
    private static boolean swings(Page page, String id, int... gaps) {
        page.webView.evaluateJavascript("", null); // the last message is forgotten
        SensorManager sensors = (SensorManager) page.activity.getSystemService(Context.SENSOR_SERVICE);
        for (int ms : gaps) {
            // The clock moves before each event, so the shell measures every gap against the time
            // of the swing before it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 29.4f, 0f }).build());
        }
        Page.idle();
        // A shake was heard only if the last script is a message for the shake listener's callback
        // id.
        return page.lastJs().contains("\"callbackId\":\"" + id + "\"");
    }

    @Test
    @Config(instrumentedPackages = "sa.cx.reporter.field") // its clock is then Robolectric's
    public void threeSwingsWithinTheSpanAreOneShakeThenRest() throws Exception {
        Page page = Page.start(Page.launcher());
        // With no accelerometer yet, enabling reports that no sensor was found; adding one makes
        // the next call report true.
        assertFalse(page.call("setShake", "{\"enabled\":true}").getJSONObject("data").getBoolean("sensor"));
        ShadowSensorManager sensors = shadowOf((SensorManager) page.activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertTrue(page.call("setShake", "{\"enabled\":true}").getJSONObject("data").getBoolean("sensor"));
        String id = page.listen("shake");
        // The gaps add up, so swings land at 0, 50 and 130 ms. The next call's 130 ms puts one at
        // 260, and the swings at 0, 130 and 260 make the shake.
        assertFalse(swings(page, id, 0, 50, 80)); // the second is too close to the first to count
        assertTrue(swings(page, id, 130));
        assertFalse(swings(page, id, 200, 200, 200)); // resting
        // The last 800 ms swing begins a new count, and the next call's two 130 ms gaps bring it
        // to three for a shake.
        assertFalse(swings(page, id, 3000, 800, 800)); // too slow: the third starts over
        assertTrue(swings(page, id, 130, 130));

        // The accelerometer listener is dropped on pause and registered again on resume.
        page.controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        page.controller.resume();
        assertFalse(sensors.getListeners().isEmpty());
    }

    @Test
    public void deviceTellsTheMakeModelAndAndroid() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Field 7");
        ShadowBuild.setVersionRelease("15");
        // The SDK level is not set above; the test expects 35, the level of the Robolectric run.
        JSONObject device = Page.start(Page.launcher()).call("device", "{}").getJSONObject("data");
        assertEquals("Acme", device.getString("manufacturer"));
        assertEquals("Field 7", device.getString("model"));
        assertEquals("15", device.getString("release"));
        assertEquals(35, device.getInt("sdk"));
    }

    @Test
    public void lastExitIsTheNewestOfTheAppsOwnProcess() throws Exception {
        Page page = Page.start(Page.launcher());
        // With no exit records at all, known is false.
        assertFalse(page.call("lastExit", "{}").getJSONObject("data").getBoolean("known"));
        ActivityManager am = (ActivityManager) page.activity.getSystemService(Context.ACTIVITY_SERVICE);
        String longText = String.join("", Collections.nCopies(20, "0123456789"));
        // Three records follow: an ANR at 1000 and a crash at 2000 for the app's process, then a
        // low-memory exit at 3000 for its sync process. The newest record is skipped because it
        // belongs to another process name, so the crash at 2000 is answered.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("sa.cx.reporter.field")
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1000L).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("sa.cx.reporter.field")
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(2000L).setDescription(longText)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName("sa.cx.reporter.field:sync")
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(3000L).build());
        JSONObject exit = page.call("lastExit", "{}").getJSONObject("data");
        assertTrue(exit.getBoolean("known"));
        assertEquals("crash", exit.getString("reason"));
        assertEquals(2000L, exit.getLong("at"));
        assertTrue(exit.getBoolean("foreground"));
        // The 200-character description comes back cut to its first 160 characters.
        assertEquals(longText.substring(0, 160), exit.getString("description"));
    }
}
