/*
 * Builds the ads library's IAppdataNetworking implementation by loading its class by name and
 * calling its Context constructor reflectively, which works even if that constructor is not
 * public. Any lookup, access, construction or cast failure surfaces as IllegalStateException.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Constructor;

public class AppdataNetworkingPrivateApi {

    public static IAppdataNetworking createAppdataNetworking(Context context){
        try {
            final Constructor<?> constructor = getAppdataNetworkingConstructor();
            constructor.setAccessible(true);
            return ((IAppdataNetworking) constructor.newInstance(context));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Constructor<?> getAppdataNetworkingConstructor() throws Exception{
        return getAppdataNetworkingClass().getDeclaredConstructor(Context.class);
    }

    static Class<?> getAppdataNetworkingClass() throws Exception{
        return Class.forName("fi.selbenix.ads.AppdataNetworking");
    }

}
