package fi.selbenix.maggio.reader.cache;

/**
 * An object shared by counted users; the owner hears when the last one has let it go.
 */
public class ReferenceCount<T> {

    interface Owner<T> {
        void onUnreferenced(ReferenceCount<T> reference);
    }

    private final T mObject;
    private final Owner<T> mOwner;
    private int mCount = 1;

    /**
     * Starts with one reference, the creator's.
     */
    ReferenceCount(T object, Owner<T> owner) {
        mObject = object;
        mOwner = owner;
    }

    public T getObject() {
        return mObject;
    }

    public synchronized void retain() {
        mCount++;
    }

    public void release() {
        boolean unreferenced;
        synchronized (this) {
            mCount--;
            // Only the release that reaches zero notifies the owner.
            unreferenced = mCount == 0;
        }
        if (unreferenced) {
            // Called outside this object's lock, so the owner's own locks are never taken while it
            // is held.
            mOwner.onUnreferenced(this);
        }
    }
}
