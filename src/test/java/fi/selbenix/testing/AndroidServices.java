package fi.selbenix.testing;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the services that the app starts, as Android does: Robolectric lists the services that
 * are only bound as started too, and ends a bound service at its last unbinding even while it is
 * started. Set for every test in robolectric.properties; {@link MainLooper} runs the starts.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AndroidServices extends ShadowContextImpl {

    /**
     * This list is also the lock for sStartedBoundServices, and both are static, so reset clears
     * them between tests.
     */
    private static final List<Intent> sStarted = new ArrayList<>();
    /** The app's bound services that were started too, with the host's binding that keeps each. */
    private static final Map<Service, ServiceConnection> sStartedBoundServices = new HashMap<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        synchronized (sStarted) {
            // Runs before super.startService, while the service has its bindings, so a running
            // bound instance is found and kept.
            keepIfBound(service);
            sStarted.add(service);
        }
        return super.startService(service);
    }

    /**
     * Android counts a running service as started at once, and keeps it, bound or not, until it
     * stops itself; here a binding of the host's keeps it.
     */
    private static void keepIfBound(Intent intent) {
        // Only an explicit intent can name a bound instance, so an intent without a component is
        // never kept.
        Service running = intent.getComponent() != null ? boundService(intent.getComponent()) : null;
        if (running != null && !sStartedBoundServices.containsKey(running)) {
            ServiceConnection keeping = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // The host's own binding outlives the app's unbinding, because Robolectric ends a
            // bound service at its last unbinding.
            RuntimeEnvironment.getApplication().bindService(intent, keeping, Context.BIND_AUTO_CREATE);
            sStartedBoundServices.put(running, keeping);
            // Clearing the flag means that isStoppedBySelf, checked in runStarted, reports only a
            // stopSelf that follows this start.
            ReflectionHelpers.setField(Shadows.shadowOf(running), "selfStopped", false);
        }
    }

    /**
     * Runs the services that the app started since the last call, as Android does.
     */
    @SuppressWarnings("unchecked")
    static void runStarted() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric's own list, which holds the bound services too, is only emptied.
        while (Shadows.shadowOf(application).getNextStartedService() != null) {
        }
        Intent intent;
        while ((intent = nextStarted()) != null) {
            // Other apps' services have no component here.
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service running = boundService(intent.getComponent());
            if (IntentService.class.isAssignableFrom(service)) {
                // Each start builds a fresh IntentService and handles the intent on this thread
                // before the next start.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            } else if (running == null) {
                // Passes flags 0 and start id 1, and every freshly built service gets start id 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } else {
                // Reuses the bound instance, so the start and the bindings share one service, as
                // on Android.
                running.onStartCommand(intent, 0, 1);
            }
        }
        synchronized (sStarted) {
            for (Iterator<Map.Entry<Service, ServiceConnection>> started = sStartedBoundServices.entrySet().iterator(); started.hasNext(); ) {
                Map.Entry<Service, ServiceConnection> entry = started.next();
                // Once the service has stopped itself, the host's binding is dropped so that
                // Robolectric can end it.
                if (Shadows.shadowOf(entry.getKey()).isStoppedBySelf()) {
                    application.unbindService(entry.getValue());
                    started.remove();
                }
            }
        }
    }

    /**
     * @return the instance of the service that Robolectric runs for its bindings, or null
     */
    private static Service boundService(ComponentName component) {
        // This depends on Robolectric's private field names realBoundServices, records and
        // service.
        Object boundServices = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Object record = ((Map<?, ?>) ReflectionHelpers.getField(boundServices, "records")).get(component);
        return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
    }

    private static Intent nextStarted() {
        synchronized (sStarted) {
            // Removing from the front keeps the starts in the order the app made them.
            return sStarted.isEmpty() ? null : sStarted.remove(0);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (sStarted) {
            sStarted.clear();
            sStartedBoundServices.clear();
        }
    }
}
