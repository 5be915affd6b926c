package sa.cx.reporter.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Each job of CxShell, run from the app's start with the calls sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class CxShellPluginTest {
    private static final String REDIRECT = "sa.cx.reporter.field://auth?code=42";

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** FileProvider keeps its roots statically, while each test has a new cache folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static String errorCode(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    private static String lastJs(Page page) {
        return shadowOf(page.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void redirectUriOpensTheRunningMainActivity() {
        ResolveInfo r = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view(REDIRECT), 0);
        assertEquals(MainActivity.class.getName(), r.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, r.activityInfo.launchMode);
    }

    @Test
    public void redirectAtLaunchIsKeptForTheListenerAddedAfterLoad() throws Exception {
        Page page = Page.start(view(REDIRECT));
        JSONObject event = page.answer(page.listen("authRedirect"));
        assertEquals(REDIRECT, event.getJSONObject("data").getString("url"));
    }

    @Test
    public void redirectWhileRunningReachesThePageAndOtherUrisDoNot() throws Exception {
        Page page = Page.start(Page.launcher());
        String id = page.listen("authRedirect");
        String before = lastJs(page);
        page.controller.newIntent(view("sa.cx.reporter.field://other?code=1"));
        page.controller.newIntent(view("https://auth/?code=1"));
        Page.idle();
        assertEquals(before, lastJs(page));
        page.controller.newIntent(view(REDIRECT));
        assertEquals(REDIRECT, page.answer(id).getJSONObject("data").getString("url"));
    }

    @Test
    public void takePhotoAsksForTheCameraAndARefusalIsPermissionDenied() throws Exception {
        Page page = Page.start(Page.launcher());
        String id = page.send("takePhoto", "{}");
        Intent ask = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        shadowOf(page.activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.CAMERA })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { -1 }));
        assertEquals("PERMISSION_DENIED", errorCode(page.answer(id)));
    }

    @Test
    public void takePhotoAnswersThePhotographOrWhyThereIsNone() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page page = Page.start(Page.launcher());
        ShadowActivity activity = shadowOf(page.activity);
        String id = page.send("takePhoto", "{}");
        Intent camera = activity.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("back", camera.getStringExtra("camerafacing"));
        assertEquals(0, camera.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        assertFalse(camera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", true));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                camera.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://sa.cx.reporter.field.fileprovider/cxcamera/" + uri.getLastPathSegment(), uri.toString());
        File photo = new File(new File(page.activity.getCacheDir(), "cxcamera"), uri.getLastPathSegment());
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        Files.write(photo.toPath(), jpeg);
        activity.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP),
                page.answer(id).getJSONObject("data").getString("dataUrl"));
        assertFalse(photo.exists());

        id = page.send("takePhoto", "{}");
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", errorCode(page.answer(id)));

        id = page.send("takePhoto", "{}");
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
        assertEquals(Arrays.asList("report.json"), Arrays.asList(dir.list()));
        assertEquals("{}", new String(Files.readAllBytes(new File(dir, "report.json").toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://sa.cx.reporter.field.fileprovider/cxshare/report.json",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Site 4", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("qa@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("BAD_NAME", errorCode(page.call("share", "{\"name\":\"../report.json\",\"text\":\"{}\"}")));
    }

    @Test
    public void backGoesToThePageWhileOnAndToTheSystemWhileOff() throws Exception {
        Page page = Page.start(Page.launcher());
        String id = page.listen("back");
        assertTrue(page.call("setBack", "{\"enabled\":true}").getJSONObject("data").getBoolean("enabled"));
        OnBackPressedDispatcher dispatcher = page.activity.getOnBackPressedDispatcher();
        dispatcher.dispatchOnBackStarted(new BackEventCompat(0f, 300f, 0f, BackEventCompat.EDGE_LEFT));
        assertEquals("start", page.answer(id).getJSONObject("data").getString("phase"));
        dispatcher.dispatchOnBackProgressed(new BackEventCompat(40f, 300f, 0.5f, BackEventCompat.EDGE_RIGHT));
        JSONObject progress = page.answer(id).getJSONObject("data");
        assertEquals("progress", progress.getString("phase"));
        assertEquals(0.5, progress.getDouble("progress"), 0);
        assertEquals(BackEventCompat.EDGE_RIGHT, progress.getInt("edge"));
        dispatcher.dispatchOnBackCancelled();
        assertEquals("cancel", page.answer(id).getJSONObject("data").getString("phase"));
        dispatcher.onBackPressed();
        assertEquals("invoke", page.answer(id).getJSONObject("data").getString("phase"));
        assertFalse(page.activity.isFinishing());

        page.call("setBack", "{\"enabled\":false}");
        dispatcher.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
