package sa.cx.reporter.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.Lifecycle;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void pageNotReady() {
        CxShellPlugin.pageReady = false;
    }

    /** Whether the splash cancels the first frame, as the system asks before drawing it. */
    private static boolean holdsFirstFrame(Page page) {
        // dispatchOnPreDraw returns true when any pre-draw listener cancels the frame.
        return page.activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void startLoadsThePageWithCxShellRegistered() {
        Page page = Page.start(Page.launcher());
        assertEquals(Lifecycle.State.RESUMED, page.activity.getLifecycle().getCurrentState());
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
        assertNotNull(page.bridge.getPlugin("CxShell"));
    }

    @Test
    public void readyLetsTheSplashGo() throws Exception {
        Page page = Page.start(Page.launcher());
        assertTrue(holdsFirstFrame(page));
        JSONObject answer = page.call("ready", "{}");
        assertTrue(answer.getBoolean("success"));
        assertFalse(holdsFirstFrame(page));
    }

    @Test
    public void splashIsHeldForTwoAndAHalfSecondsAtMost() {
        Page page = Page.start(Page.launcher());
        // 100 ms short of the limit the frame is still held; reaching SPLASH_MAX_MS exactly
        // releases it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(MainActivity.SPLASH_MAX_MS - 100));
        assertTrue(holdsFirstFrame(page));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertFalse(holdsFirstFrame(page));
    }
}
