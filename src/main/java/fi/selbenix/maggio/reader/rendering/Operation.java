package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;

/**
 * A piece of work on a page that the RuleEngine runs on a worker thread. Its listener hears the
 * result, on that thread, unless the operation was cancelled.
 */
public abstract class Operation {

    public interface Listener {
        void operationDidFinish(Operation operation, Object result);

        void operationDidFailWithError(Operation operation, Exception error);
    }

    private final PageOrientation mPageOrientation;
    private Listener mListener;
    private Object mUserInfo;
    /**
     * Volatile because cancel may come from another thread than the one running the operation.
     */
    private volatile boolean mCancelled;

    Operation(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    /**
     * The work itself; its return value is the result.
     */
    abstract Object main() throws Exception;

    /**
     * Cancelled before start, main never runs. Cancelled while running, the result or error is
     * dropped. When not cancelled, the listener must be set, and it runs on the calling thread.
     */
    void run() {
        if (mCancelled) {
            return;
        }
        Object result;
        try {
            result = main();
        } catch (Exception e) {
            if (!mCancelled) {
                mListener.operationDidFailWithError(this, e);
            }
            return;
        }
        if (!mCancelled) {
            mListener.operationDidFinish(this, result);
        }
    }

    PageOrientation getPageOrientation() {
        return mPageOrientation;
    }

    /**
     * Null when the page has no issue; such an operation never counts as the reading issue's
     * render.
     */
    String getIssueID() {
        Page page = mPageOrientation.getPage();
        return page.getIssue() != null ? page.getIssue().getID() : null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void cancel() {
        mCancelled = true;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Whether the issue fails when this operation fails.
     */
    public boolean isRequired() {
        // Operations are optional unless a subclass says otherwise.
        return false;
    }
}
