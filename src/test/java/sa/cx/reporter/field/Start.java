package sa.cx.reporter.field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and prints what came up. Not a test:
 * run it with `mvn -q test -Dtest=Start` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Page page = Page.start(Page.launcher());
        System.out.println("activity: " + page.activity.getClass().getName() + ", "
                + page.activity.getLifecycle().getCurrentState());
        System.out.println("page: " + page.bridge.getAppUrl() + " (loaded "
                + org.robolectric.Shadows.shadowOf(page.webView).getLastLoadedUrl() + ")");
        // The bridge keeps its plugins to itself; they are read as they stand.
        java.lang.reflect.Field plugins = com.getcapacitor.Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins: " + ((java.util.Map<?, ?>) plugins.get(page.bridge)).keySet());
    }
}
