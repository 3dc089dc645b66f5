package fi.selbenix.ads;

/**
 * A native view layer of an ad, which holds resources until disposed.
 */
interface NativeContentLayer {
    /**
     * Releases the resources the layer holds.
     */
    void dispose();
}
