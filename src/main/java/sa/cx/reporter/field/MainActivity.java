package sa.cx.reporter.field;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /** The longest the splash is held. */
    static final long SPLASH_MAX_MS = 2_500;
    /** The fade as the splash goes, so it is seen and is not a flash. */
    static final long SPLASH_FADE_MS = 220;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is installed before super.onCreate so the splash is in place before the first
        // frame.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // Uptime is used, not the wall clock, so a clock change cannot shorten or stretch the 2.5
        // s hold.
        final long started = SystemClock.uptimeMillis();
        // Held until the page says it is ready, or for SPLASH_MAX_MS at most.
        splash.setKeepOnScreenCondition(() ->
            !CxShellPlugin.pageReady
                && SystemClock.uptimeMillis() - started < SPLASH_MAX_MS);
        // Faded out, then removed.
        splash.setOnExitAnimationListener(sv -> {
            Log.i("CxShell", "splash ended after "
                + (SystemClock.uptimeMillis() - started)
                + " ms, page ready: " + CxShellPlugin.pageReady);
            sv.getView().animate().alpha(0f).setDuration(SPLASH_FADE_MS).withEndAction(sv::remove).start();
        });
        // Edge to edge turned on here below Android 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this);
        }
        // The plugin is registered before super.onCreate, where the bridge is built with the
        // plugins known by then.
        registerPlugin(CxShellPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
