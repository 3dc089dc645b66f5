/*
 * Reaches non-public members of the ads library through reflection, so callers can invalidate an
 * AdManager, construct one from an application, identifier and networking object, and fetch the
 * UserAgent singleton. Each public method looks up its member, using a package-private helper
 * where one exists, makes it accessible and then invokes it. Invalidation only logs a failure and
 * returns, while construction and user-agent lookup wrap any failure in IllegalStateException.
 */
package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.IUserAgent;
import fi.selbenix.richiekit.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AdsPrivateApi {

    public static void invalidate(AdManager adManager){
        try {
            Method invalidate = getInvalidateMethod();
            invalidate.setAccessible(true);
            invalidate.invoke(adManager);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * getDeclaredMethod also finds a non-public method, and throws NoSuchMethodException if no
     * no-argument invalidate is declared.
     */
    static Method getInvalidateMethod() throws Exception{
        return AdManager.class.getDeclaredMethod("invalidate");
    }

    public static AdManager createAdManager(Application application, String applicationIdentifier, IAppdataNetworking appdataNetworking){
        try {
            final Constructor<AdManager> constructor = getAdManagerConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance(application, applicationIdentifier, appdataNetworking);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Constructor<AdManager> getAdManagerConstructor() throws Exception{
        return AdManager.class.getDeclaredConstructor(Application.class, String.class, IAppdataNetworking.class);
    }

    public static IUserAgent getUserAgentInstance() {
        try {
            final Class<?> userAgentClass = Class.forName("fi.selbenix.ads.UserAgent");
            Field instance = userAgentClass.getField("INSTANCE");
            // getField sees only public fields; UserAgent is required to expose INSTANCE as an
            // enum constant, and anything else is refused.
            if (!instance.isEnumConstant()) {
                throw new IllegalStateException("INSTANCE is not enum constant");
            }
            instance.setAccessible(true);
            // For a static field Field.get ignores its argument, so the class object passed here
            // has no effect.
            return (IUserAgent) instance.get(userAgentClass);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
