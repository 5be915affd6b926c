package sa.cx.reporter.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of CxShell, run from the app's start with the calls sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class CxShellPluginTest {
    private static final String REDIRECT = "sa.cx.reporter.field://auth?code=42";

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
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
}
