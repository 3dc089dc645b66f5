package fi.selbenix.testing;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.news.NewsFeedProviderHolder;
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler;
import fi.selbenix.maggio.reader.Maggio;

import java.lang.reflect.Field;

/**
 * Ends the app's process between tests: Robolectric starts a new Application for each test in
 * the same JVM, so the process-wide singletons that Android would drop with the process are
 * cleared here.
 */
public final class AppProcess {

    private AppProcess() {
    }

    /**
     * Each field is set to null. If a field is renamed in the app, getDeclaredField throws and the
     * test fails instead of carrying state over.
     */
    public static void end() throws Exception {
        clear(AppdataNetworkingHolder.INSTANCE, "mAppdataNetworking");
        clear(NewsFeedProviderHolder.class, "INSTANCE");
        clear(NotificationRequestHandler.INSTANCE, "mUserProfile");
        clear(NotificationRequestHandler.INSTANCE, "mDownloadQueue");
        clear(LibraryAnalytics.class, "sLoggers");
        Maggio.invalidateInstance();
    }

    private static void clear(Object owner, String fieldName) throws Exception {
        // A Class names a static field, read with a null owner, and any other object names its own
        // instance field.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, null);
    }
}
