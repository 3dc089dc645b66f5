package fi.selbenix.ads;

import java.io.File;
import java.net.URL;

/**
 * A persistent ad: a package downloaded from its URL and unzipped into containerDir/identifier.
 * Its state is kept by AdStates.
 */
public class Ad {

    /**
     * DOWNLOADING and COPYING are in-progress states. AdStates turns them back to NEW when it
     * reloads, and it sets DELETED on an ad it drops.
     */
    public enum State {
        NEW,
        DOWNLOADING,
        COPYING,
        EXISTS,
        DELETED,
    }

    private final String mIdentifier;
    private final URL mRemoteURL;
    private final File mContainerDir;
    private final AdManager mAdManager;
    /**
     * Volatile, as the state and size are set under the AdStates lock but read from any thread
     * without it.
     */
    private volatile State mState = State.NEW;
    private volatile long mByteSize;

    Ad(String identifier, URL remoteUrl, File containerDir, AdManager adManager) {
        mIdentifier = identifier;
        mRemoteURL = remoteUrl;
        mContainerDir = containerDir;
        mAdManager = adManager;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getRemoteURL() {
        return mRemoteURL;
    }

    public File getContainerDir() {
        return mContainerDir;
    }

    public State getState() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }

    public long getByteSize() {
        return mByteSize;
    }

    void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    /**
     * The directory that holds the unzipped ad.
     */
    public File getDir() {
        // This is the same containerDir/identifier path that AdStates keys the ad by, made
        // absolute there.
        return new File(mContainerDir, mIdentifier);
    }

    /**
     * Scratch space on the same file system as the container, so that the unzipped ad can be
     * renamed into place.
     */
    File getTempDir() {
        return new File(mContainerDir, ".tmp");
    }

    /**
     * The ad's entry page.
     */
    public File getLocalIndex() {
        return new File(getDir(), "index.html");
    }

    AdManager getAdManager() {
        return mAdManager;
    }

    boolean isOrWillBeAvailableOnDisk() {
        return mState == State.DOWNLOADING || mState == State.COPYING || mState == State.EXISTS;
    }

    @Override
    public String toString() {
        return "Ad{" + mIdentifier + ", " + mState + ", " + mRemoteURL + ", " + mContainerDir + "}";
    }
}
