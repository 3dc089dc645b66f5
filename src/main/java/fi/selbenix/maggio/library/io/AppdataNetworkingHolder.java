/*
 * Keeps one shared IAppdataNetworking in an enum singleton; configure must set it once before
 * getAppdataNetworking can return it, and either call made out of that order throws
 * IllegalStateException.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

public enum AppdataNetworkingHolder {
    INSTANCE;

    private IAppdataNetworking mAppdataNetworking;

    public final void configure(final IAppdataNetworking appdataNetworking) {
        // Configuring with null leaves the holder unset, so a later configure call still succeeds.
        if (mAppdataNetworking != null) {
            throw new IllegalStateException("Instance has been configured");
        } else {
            mAppdataNetworking = appdataNetworking;
        }
    }

    public final IAppdataNetworking getAppdataNetworking() {
        if (mAppdataNetworking == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mAppdataNetworking;
    }
}
