/*
 * Reads the IAppdataNetworking held by an AdManager by invoking its declared no-argument
 * getAppdataNetworking method through reflection, even if that method is not public. A failure to
 * find, open or invoke it, or a result of another type, becomes an IllegalStateException.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Method;

@SuppressWarnings({ "JavaReflectionMemberAccess", "TryWithIdenticalCatches" })
class AdsPrivateApi {

    /**
     * Additional API for AdManager
     */

    static IAppdataNetworking getAppdataNetworking(AdManager adManager){
        try {
            final Method getAppdataNetworking = getGetAppdataNetworkingMethod();
            getAppdataNetworking.setAccessible(true);
            IAppdataNetworking invoke = (IAppdataNetworking) getAppdataNetworking.invoke(adManager);
                return invoke;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Method getGetAppdataNetworkingMethod() throws Exception{
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }

}
