package sa.cx.reporter.field;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The native side of the field app's shell.
 *
 * It hands the Android back gesture to the page while the page asks for it,
 * sending its start, progress, cancel and invoke as "back" events, and can
 * keep the system's own gestures off given areas of the web view.
 *
 * It also reads the shake. A shake is taken as three swings of that size
 * within a second and a half, each far enough from the one before, and once
 * taken cannot be taken again for three seconds.
 *
 * And it passes sign in redirects to our own scheme on to the page, takes
 * photographs and screenshots, shares files, and reports the device and the
 * last exit of the process.
 */
@CapacitorPlugin(
        name = "CxShell",
        permissions = { @Permission(alias = CxShellPlugin.CAMERA_ALIAS, strings = { android.Manifest.permission.CAMERA }) }
)
public class CxShellPlugin extends Plugin {
    /** The scheme and host of a sign in redirect back into the app. */
    static final String AUTH_SCHEME = "sa.cx.reporter.field";
    static final String AUTH_HOST = "auth";
    static final String CAMERA_ALIAS = "camera";
    /** Where the photograph's path is parked between the launch and the reply. */
    private static final String PATH_KEY = "cxPhotoPath";
    /** The directory cleared before each photograph is asked for, as the share's. */
    static final String CAMERA_DIR = "cxcamera";
    /** The key the Samsung camera reads for the rear lens. */
    static final String SAMSUNG_FACING = "camerafacing";
    static final String SAMSUNG_FACING_REAR = "back";
    /** The directory the shared file is written into. */
    static final String SHARE_DIR = "cxshare";
    private OnBackPressedCallback back;
    /**
     * Set once the page says it is ready. Read by the splash, which lets go
     * of the screen the moment this is true instead of holding it for its
     * longest time.
     */
    static volatile boolean pageReady = false;
    /** Whether the page has asked for shakes to be listened for. */
    private volatile boolean shakeOn = false;
    private SensorManager sensors;
    private SensorEventListener shakeListener;
    /** The instants of the movements still being held, as one shake needs three. */
    private final long[] shakePeaks = new long[3];
    private int shakeN = 0;
    /** Nothing is taken again before this instant. */
    private long shakeQuietUntil = 0L;

    /** A shake is three swings of this much gravity. */
    static final double SHAKE_G = 2.5;
    /** They must all have begun within this span. */
    static final long SHAKE_SPAN_MS = 1500L;
    /** And kept apart, so one swing is not counted three times. */
    static final long SHAKE_GAP_MS = 120L;
    /** After one shake nothing is taken again, so one shake is not taken twice. */
    static final long SHAKE_REST_MS = 3000L;

    @Override
    public void load() {
        // While this is enabled, back no longer finishes the activity. Every gesture goes to the
        // page as events, and the page must carry out the navigation on "invoke".
        back = new OnBackPressedCallback(false) {
            @Override public void handleOnBackStarted(BackEventCompat e) { send("start", e); }
            @Override public void handleOnBackProgressed(BackEventCompat e) { send("progress", e); }
            @Override public void handleOnBackCancelled() { send("cancel", null); }
            @Override public void handleOnBackPressed() { send("invoke", null); }
        };
        // The callback starts disabled, so the system's own back works until the page turns it on.
        // Because the activity is its lifecycle owner, it is dropped when the activity is
        // destroyed.
        getActivity().runOnUiThread(() -> getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back));
        // The launch intent may already carry a sign in redirect.
        deliverAuth(getActivity().getIntent());
    }

    private void send(String phase, BackEventCompat e) {
        JSObject o = new JSObject();
        o.put("phase", phase);
        if (e != null) { o.put("progress", e.getProgress()); o.put("edge", e.getSwipeEdge()); }
        notifyListeners("back", o);
    }

    @PluginMethod
    public void setBack(PluginCall call) {
        // A missing or null "enabled" counts as off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            if (back != null) back.setEnabled(on);
            JSObject r = new JSObject();
            r.put("enabled", on);
            call.resolve(r);
        });
    }

    /**
     * The areas of the web view on which the system must not take a gesture
     * of its own, each given as x, y, w and h. Empty ones are skipped.
     */
    @PluginMethod
    public void setGestureExclusion(PluginCall call) {
        JSArray arr = call.getArray("rects");
        getActivity().runOnUiThread(() -> {
            List<Rect> out = new ArrayList<>();
            if (arr != null) {
                try {
                    // A single malformed entry rejects the whole call, and the exclusions already
                    // on the view stay as they were.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject r = arr.getJSONObject(i);
                        int x = r.optInt("x", 0), y = r.optInt("y", 0);
                        int w = r.optInt("w", 0), h = r.optInt("h", 0);
                        // Zero or negative sizes are skipped. {x:10,y:20,w:30,h:40} becomes
                        // Rect(10,20,40,60). The numbers are used unconverted, as the web view's
                        // pixels.
                        if (w <= 0 || h <= 0) continue;
                        out.add(new Rect(x, y, x + w, y + h));
                    }
                } catch (Exception e) { call.reject("bad rects"); return; }
            }
            View webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Replaced whole each time, not added to.
                webView.setSystemGestureExclusionRects(out);
            }
            JSObject r = new JSObject();
            // Below API 29 nothing is applied, yet n still counts the accepted areas.
            r.put("n", out.size());
            call.resolve(r);
        });
    }

    /** The page's way to say it is ready, which lets the splash go. */
    @PluginMethod
    public void ready(PluginCall call) {
        // This is static and volatile because the splash condition reads it on the main thread.
        // Nothing here sets it back to false.
        pageReady = true;
        call.resolve();
    }

    /** A sign in redirect that arrives while the app is already running. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        deliverAuth(intent);
    }

    /**
     * A uri of our own scheme and auth host is handed to whatever is
     * listening, or kept for the listener that is not there yet, and then
     * cleared from the intent.
     */
    private void deliverAuth(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        if (!AUTH_SCHEME.equals(uri.getScheme()) || !AUTH_HOST.equals(uri.getHost())) return;
        JSObject e = new JSObject();
        e.put("url", uri.toString());
        // Passing true keeps the event for a listener added later, so a redirect in the launch
        // intent still reaches a page that subscribes after load.
        notifyListeners("authRedirect", e, true);
        // The data is cleared so a later read of the same intent does not deliver the same
        // redirect twice.
        intent.setData(null);
    }

    /** Opens the address in the external browser. */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            call.reject("only an http(s) address can be opened");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only an app that can open web links is asked.
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        // The browser opens in its own task rather than on top of this one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(i);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("no browser on this phone");
        }
    }

    /**
     * The rear lens asked for under several names, as camera apps read
     * different ones.
     */
    static void putRearCameraHints(Intent intent) {
        // Samsung's camera reads this one, as a string.
        intent.putExtra(SAMSUNG_FACING, SAMSUNG_FACING_REAR);
        // The extras other camera apps read, as numbers and a flag.
        intent.putExtra("android.intent.extras.CAMERA_FACING",
                android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        intent.putExtra("android.intent.extras.LENS_FACING_BACK", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
    }

    /**
     * A photograph from the system camera app, once the camera permission is
     * granted.
     */
    @PluginMethod
    public void takePhoto(PluginCall call) {
        if (getPermissionState(CAMERA_ALIAS) != PermissionState.GRANTED) {
            // The string must equal the callback method's name. The call is saved and resumed
            // there.
            requestPermissionForAlias(CAMERA_ALIAS, call, "cameraPermissionCallback");
            return;
        }
        openCamera(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (getPermissionState(CAMERA_ALIAS) == PermissionState.GRANTED) openCamera(call);
        else call.reject("camera permission denied", "PERMISSION_DENIED");
    }

    private void openCamera(PluginCall call) {
        // Cleared before the ask, as the share's, so old photographs do not
        // pile up.
        File dir = new File(getContext().getCacheDir(), CAMERA_DIR);
        File[] old = dir.listFiles();
        // Only files are deleted, and any failed delete is ignored. listFiles gives null while the
        // folder does not exist yet.
        if (old != null) for (File f : old) f.delete();
        File photo;
        Uri uri;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("the camera folder could not be made");
            // The millisecond stamp gives each photograph a new name and so a new uri.
            photo = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
            // The camera writes into it through a granted uri rather than a
            // publicly readable file.
            uri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".fileprovider", photo);
        } catch (Exception e) {
            call.reject("the photograph could not be prepared: " + e.getMessage(), "NO_FILE");
            return;
        }
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        putRearCameraHints(intent);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
        // This grants the camera app the right to write the photograph through the uri in
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Parked in the pending data so the reply, which arrives with nothing
        // else of the call, still knows where its photograph is.
        call.getData().put(PATH_KEY, photo.getAbsolutePath());
        try {
            // The string must equal the result method's name. The call is saved until the camera
            // answers.
            startActivityForResult(call, intent, "cameraResult");
        } catch (ActivityNotFoundException e) {
            call.reject("no camera app on this phone", "NO_CAMERA_APP");
        }
    }

    @ActivityCallback
    private void cameraResult(PluginCall call, ActivityResult result) {
        // This is null when the saved call could not be found, and then there is nothing to
        // answer.
        if (call == null) return;
        String path = call.getString(PATH_KEY, "");
        File photo = path.isEmpty() ? null : new File(path);
        try {
            // Cancelled, declined, or a camera app abandoned mid photograph.
            if (result.getResultCode() != Activity.RESULT_OK) {
                call.reject("User cancelled the camera", "CANCELLED");
                return;
            }
            // A camera may report success without writing. A missing or empty file counts as no
            // photograph.
            if (photo == null || !photo.isFile() || photo.length() == 0) {
                call.reject("the camera app returned no photograph", "NO_PHOTO");
                return;
            }
            // Returned inline as a data URL.
            int n = (int) photo.length();
            byte[] buf = new byte[n];
            try (InputStream in = new FileInputStream(photo)) {
                int off = 0;
                // read may return fewer bytes than asked, so it loops. A stream that ends early is
                // rejected rather than sent short.
                while (off < n) { int r = in.read(buf, off, n - off); if (r < 0) break; off += r; }
                if (off != n) throw new IOException("read " + off + " of " + n + " bytes");
            }
            JSObject out = new JSObject();
            out.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(buf, Base64.NO_WRAP));
            call.resolve(out);
        } catch (IOException | OutOfMemoryError e) {
            call.reject("the photograph could not be read: " + e.getMessage(), "READ_FAILED");
        } finally {
            // A photograph is held for no longer than its reading takes.
            if (photo != null) photo.delete();
        }
    }

    /**
     * Copies the app's window as a JPEG data URL, scaled down to maxWidth.
     * PixelCopy is used where there is one; older phones draw the window
     * into the bitmap instead.
     */
    @PluginMethod
    public void capture(PluginCall call) {
        // maxWidth is at least 320 and defaults to 1080. Quality is kept within 40 to 90, so 100
        // becomes 90 and 10 becomes 40.
        int maxW = Math.max(320, call.getInt("maxWidth", 1080));
        int quality = Math.max(40, Math.min(90, call.getInt("quality", 72)));
        final Activity act = getActivity();
        act.runOnUiThread(() -> {
            try {
                Window win = act.getWindow();
                View dv = win.getDecorView();
                int w = dv.getWidth(), h = dv.getHeight();
                if (w <= 0 || h <= 0) { call.reject("the window is not drawn yet", "NO_WINDOW"); return; }
                // ARGB_8888 takes 4 bytes a pixel, so a 1080x2400 window needs about 10.4 MB. An
                // OutOfMemoryError here is caught and the call is rejected.
                final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PixelCopy.request(win, bmp, result -> {
                        // The encoding runs off the main thread. finishCapture owns bmp from here
                        // on and recycles it.
                        if (result == PixelCopy.SUCCESS) new Thread(() -> finishCapture(call, bmp, maxW, quality)).start();
                        else { bmp.recycle(); call.reject("the screen could not be copied (" + result + ")", "COPY_FAILED"); }
                    }, new Handler(Looper.getMainLooper()));
                } else {
                    // Before API 26 the window is drawn into the bitmap.
                    dv.draw(new Canvas(bmp));
                    new Thread(() -> finishCapture(call, bmp, maxW, quality)).start();
                }
            } catch (Exception | OutOfMemoryError e) {
                call.reject("the screen could not be copied: " + e.getMessage(), "COPY_FAILED");
            }
        });
    }

    private static void finishCapture(PluginCall call, Bitmap full, int maxW, int quality) {
        Bitmap small = full;
        try {
            // A window narrower than maxW is sent at its own size and never enlarged.
            if (full.getWidth() > maxW) {
                // The height keeps the aspect ratio. A 1440x3200 window at maxW 1080 gives 3200 x
                // 0.75 = 2400. The floor of 1 covers an extremely thin window.
                int h = Math.max(1, Math.round(full.getHeight() * ((float) maxW / full.getWidth())));
                small = Bitmap.createScaledBitmap(full, maxW, h, true);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            small.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            JSObject out = new JSObject();
            out.put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
            out.put("width", small.getWidth());
            out.put("height", small.getHeight());
            call.resolve(out);
        } catch (Exception | OutOfMemoryError e) {
            call.reject("the screenshot could not be made: " + e.getMessage(), "ENCODE_FAILED");
        } finally {
            // A scaled copy is a second bitmap to free.
            if (small != full) small.recycle();
            full.recycle();
        }
    }

    /**
     * A file made from the text, offered through the chooser to whichever
     * application should take it. The FileProvider uri carries the grant
     * with it.
     */
    @PluginMethod
    public void share(PluginCall call) {
        String name = call.getString("name", "snagtwin-report.json");
        // The name may carry no path and may not start with a dot.
        if (!name.matches("[A-Za-z0-9 ._-]{1,80}") || name.startsWith(".")) {
            call.reject("the file name is not allowed", "BAD_NAME");
            return;
        }
        String text = call.getString("text", "");
        String mime = call.getString("mime", "application/json");
        // Earlier shared files are cleared first, so only the newest is kept.
        File dir = new File(getContext().getCacheDir(), SHARE_DIR);
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        File file = new File(dir, name);
        Uri uri;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("the folder could not be made");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // The authority is the package name plus ".fileprovider" and must match the app's
            // declared provider, or this throws and the call is rejected as NO_FILE.
            uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            call.reject("the file could not be written: " + e.getMessage(), "NO_FILE");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // A subject and an address, for a mail app.
        String subject = call.getString("subject", "");
        if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        String to = call.getString("to", "");
        // EXTRA_EMAIL takes an array of addresses, even for one.
        if (!to.isEmpty()) send.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        // ClipData makes the grant follow the stream rather than the extras.
        send.setClipData(ClipData.newRawUri(name, uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(
                Intent.createChooser(send, call.getString("title", "Send the report")));
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("no app on this phone can send a file", "NO_APP");
        }
    }

    /**
     * Turns listening for shakes on or off. The answer says whether it is on
     * and whether the phone has an accelerometer to listen with.
     */
    @PluginMethod
    public void setShake(PluginCall call) {
        // This is set on the calling thread before the post. It is volatile so the UI thread sees
        // it in applyShake.
        shakeOn = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            applyShake();
            JSObject r = new JSObject();
            r.put("enabled", shakeOn);
            // This is also false when there is no sensor service at all.
            r.put("sensor", sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
            call.resolve(r);
        });
    }

    private void applyShake() {
        if (sensors == null) sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensors == null) return;
        Sensor s = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is only made when there is none, so repeated calls to turn it on never
        // register twice.
        if (shakeOn && s != null && shakeListener == null) {
            shakeListener = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    shakeSample(e.values[0], e.values[1], e.values[2]);
                }
                @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            // Without a handler, the events come on the main thread, so the shake fields are only
            // touched there.
            sensors.registerListener(shakeListener, s, SensorManager.SENSOR_DELAY_UI);
        } else if (!shakeOn && shakeListener != null) {
            sensors.unregisterListener(shakeListener);
            shakeListener = null;
        }
    }

    /**
     * Counts the movements that are a shake and no more, each far enough from
     * the one before and close together, and once there are enough tells the
     * page.
     */
    private void shakeSample(float x, float y, float z) {
        final double g = SensorManager.GRAVITY_EARTH;
        // The reading includes gravity, so a phone lying still gives about 1.0 here. A swing must
        // reach 2.5 times that, about 24.5 m/s² in all.
        double total = Math.sqrt(x * x + y * y + z * z) / g;
        if (total < SHAKE_G) return;                       // below one movement of note
        long now = System.currentTimeMillis();
        // Swings are not even recorded during the rest, so the next shake needs three fresh swings
        // after the 3000 ms are over.
        if (now < shakeQuietUntil) return;                 // resting after the last shake
        // This runs before the span check, so a sample within 120 ms of the last held swing is
        // dropped even when the held swings have grown stale. At SENSOR_DELAY_UI several samples
        // fall inside one swing.
        if (shakeN > 0 && now - shakePeaks[shakeN - 1] < SHAKE_GAP_MS) return; // one movement, three samples
        // The span is measured from the oldest held swing, and only when a new swing arrives. With
        // swings at 0 and 700 ms and a third at 1600 ms, 1600 is more than 1500 past the first, so
        // the count starts over and 1600 becomes the new first swing.
        if (shakeN > 0 && now - shakePeaks[0] > SHAKE_SPAN_MS) shakeN = 0;      // too slow for a shake
        shakePeaks[shakeN++] = now;
        // The array holds three swings and shakeN is set back to 0 when it fills, so the index
        // never goes past 2.
        if (shakeN >= shakePeaks.length) {
            shakeN = 0;
            shakeQuietUntil = now + SHAKE_REST_MS;
            notifyListeners("shake", new JSObject());
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Off while unseen, so a pocketed phone is not reporting shakes.
        if (sensors != null && shakeListener != null) { sensors.unregisterListener(shakeListener); shakeListener = null; }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Listening starts again only if the page still wants it, since pausing dropped the
        // listener.
        if (shakeOn) applyShake();
    }

    /**
     * The manufacturer, the model and the Android version, and nothing that
     * tells two phones of the same model apart.
     */
    @PluginMethod
    public void device(PluginCall call) {
        JSObject o = new JSObject();
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("model", Build.MODEL);
        o.put("release", Build.VERSION.RELEASE);
        o.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(o);
    }

    /**
     * Why the application's process last died, as the system recorded it.
     * The record exists from Android 11 (API 30); earlier than that it is
     * answered plainly as not known, not guessed.
     */
    @PluginMethod
    public void lastExit(PluginCall call) {
        JSObject o = new JSObject();
        // The record is only read from API 30, the first level that offers it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            o.put("known", false);
            call.resolve(o);
            return;
        }
        try {
            exitOf(getContext(), o);
        } catch (Exception e) {
            // A record that cannot be read counts as not known.
            o.put("known", false);
        }
        call.resolve(o);
    }

    /**
     * The newest recorded ending of this app's own process, searched among
     * the last eight the system holds.
     */
    private static void exitOf(Context context, JSObject o) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A pid of 0 asks for every process, and the list comes newest first, so the first match
        // below is the latest exit.
        List<ApplicationExitInfo> all =
            am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
        for (ApplicationExitInfo x : all) {
            // Other processes of the package are skipped.
            if (!context.getPackageName().equals(x.getProcessName())) continue;
            o.put("known", true);
            o.put("reason", exitWord(x.getReason()));
            o.put("at", x.getTimestamp());
            // A lower importance number is more visible, so this counts foreground and foreground
            // service alike.
            o.put("foreground", x.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
            String d = x.getDescription();
            // The description is cut to its first 160 characters.
            o.put("description", d == null ? "" : (d.length() > 160 ? d.substring(0, 160) : d));
            return;
        }
        o.put("known", false);
    }

    /** The system's reason as a fixed word, rather than the platform's number. */
    static String exitWord(int reason) {
        // Any reason not listed, newer ones included, becomes "other".
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "self";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "lowmem";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "init";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "resources";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency";
            default: return "other";
        }
    }
}
