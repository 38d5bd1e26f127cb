// Stand-in for the device's WebView provider, which Robolectric does not have: it hands out a
// ServiceWorkerController that accepts a client and ignores it. No page runs service workers here.
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
