/*
 * A stand-in, not the real thing: Robolectric, the host here, has no WebView provider, so
 * ServiceWorkerController.getInstance() throws there. Capacitor's bridge calls it while it loads the
 * page, to route service worker requests to its local server. This shadow hands out a controller
 * that keeps the client it is given; nothing runs service workers under Robolectric. The tests and
 * the start load it through src/test/resources/robolectric.properties.
 */
package sa.cx.reporter.field;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    static class Controller extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
