package fi.selbenix.testing;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Makes content change notifications reach observers as they do on Android: a change to a URI
 * also reaches the observers of the URIs below it, for example a loader of one product's issues
 * when the issues table changes. Robolectric's own resolver only notifies the URI and those above
 * it. Set for every test in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class AndroidContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork) {
        super.notifyChange(uri, observer, syncToNetwork);
        // A URI without a path counts as the root, so the prefix becomes "/" and matches every
        // registered path under the authority.
        String path = uri.getPath() == null ? "" : uri.getPath();
        try {
            // This reads Robolectric's private static registration list by field name, and a
            // renamed field fails the notification with IllegalStateException.
            Field observers = ShadowContentResolver.class.getDeclaredField("contentObservers");
            observers.setAccessible(true);
            for (Object entry : (List<?>) observers.get(null)) {
                Uri registered = (Uri) field(entry, "uri");
                ContentObserver registeredObserver = (ContentObserver) field(entry, "observer");
                // Skips the observer that made the change. The trailing "/" makes "/issues" reach
                // "/issues/7" but not "/issues7", and not "/issues" itself, which super already
                // notified.
                if (registeredObserver != observer && uri.getAuthority() != null && uri.getAuthority().equals(registered.getAuthority())
                        && registered.getPath() != null && registered.getPath().startsWith(path + "/")) {
                    registeredObserver.dispatchChange(false, uri);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object entry, String name) throws ReflectiveOperationException {
        Field field = entry.getClass().getField(name);
        field.setAccessible(true);
        return field.get(entry);
    }
}
