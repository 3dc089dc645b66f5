/*
 * Queues operations and runs them on two daemon threads at background priority; each worker
 * repeatedly takes the lowest-ranked operation. Rank depends on state set through the synchronized
 * setters: the issue being read, its visible page indexes, which issues are downloading, and which
 * have had their mandatory pages processed. Every method that touches the queue or this state
 * synchronizes on the engine, and addOperation wakes waiting workers. Ranks are recomputed at
 * every take, so a state change reorders queued work without requeueing it.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Process;

import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs operations on worker threads, the most urgent first: renders of the visible pages of the
 * issue being read, then its other renders, then the processing of the pages that issues being
 * downloaded need before they can be opened, then the rest, each in the order they came.
 */
public class RuleEngine {

    private static final int WORKER_COUNT = 2;

    private final List<Operation> mQueue = new ArrayList<>();
    private final Set<String> mDownloadingIssues = new HashSet<>();
    /**
     * Issues listed here drop their processing operations from rank 2 to rank 4, even while they
     * are still downloading.
     */
    private final Set<String> mMandatoryPagesProcessedIssues = new HashSet<>();
    private String mCurrentlyReadingIssue;
    /**
     * Page indexes within the issue. The array passed to setVisiblePages is stored as is, not
     * copied.
     */
    private int[] mVisiblePages = new int[0];

    public RuleEngine() {
        for (int i = 0; i < WORKER_COUNT; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    while (true) {
                        // take blocks until an operation is queued, so the loop never spins.
                        Operation operation = take();
                        try {
                            operation.run();
                        } catch (RuntimeException e) {
                            Log.error("Operation " + operation + " failed.", e);
                        }
                    }
                }
            }, "fi.selbenix.Maggio.RuleEngine." + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public synchronized void addOperation(Operation operation) {
        mQueue.add(operation);
        // notifyAll wakes every worker waiting in take. Each one rescans the queue, and those that
        // find nothing wait again.
        notifyAll();
    }

    public synchronized void downloadBegan(String issueID) {
        mDownloadingIssues.add(issueID);
    }

    public synchronized void downloadDidEnd(String issueID) {
        mDownloadingIssues.remove(issueID);
    }

    public synchronized void mandatoryPagesProcessed(String issueID) {
        mMandatoryPagesProcessedIssues.add(issueID);
    }

    public synchronized void setCurrentlyReadingIssue(String issueID) {
        mCurrentlyReadingIssue = issueID;
    }

    public synchronized void setVisiblePages(int[] pageIndexes) {
        mVisiblePages = pageIndexes;
    }

    /**
     * Scans the whole queue on each call. Only a strictly smaller rank replaces the best, so among
     * equal ranks the earliest queued operation wins, giving first-come order within a rank.
     */
    private synchronized Operation take() {
        while (true) {
            Operation best = null;
            int bestRank = Integer.MAX_VALUE;
            for (int i = 0; i < mQueue.size(); i++) {
                Operation operation = mQueue.get(i);
                if (operation.isCancelled()) {
                    // Cancelled operations are dropped here; i-- keeps the scan from skipping the
                    // element that shifts into position i.
                    mQueue.remove(i--);
                    continue;
                }
                int rank = rank(operation);
                if (rank < bestRank) {
                    best = operation;
                    bestRank = rank;
                }
            }
            if (best != null) {
                mQueue.remove(best);
                return best;
            }
            try {
                // wait releases the engine's lock so addOperation can enqueue. An interrupt is
                // logged and the scan repeats.
                wait();
            } catch (InterruptedException e) {
                Log.error(e);
            }
        }
    }

    /**
     * Ranks run from 0 to 4, and lower runs first. 0 is a render of a visible page of the issue
     * being read, and 1 any other render of that issue. 2 is non-render work of an issue that is
     * downloading and lacks its mandatory pages. 3 is any other render, and 4 everything else. For
     * example, a processing operation of a downloading issue ranks 2 until mandatoryPagesProcessed
     * is called for that issue, then 4.
     */
    private int rank(Operation operation) {
        String issueID = operation.getIssueID();
        boolean render = operation instanceof ImageRenderOperation;
        if (render && issueID != null && issueID.equals(mCurrentlyReadingIssue)) {
            return isVisible(operation.getPageOrientation()) ? 0 : 1;
        }
        if (!render && mDownloadingIssues.contains(issueID) && !mMandatoryPagesProcessedIssues.contains(issueID)) {
            return 2;
        }
        return render ? 3 : 4;
    }

    /**
     * Compares the page's index in the issue with each visible index. The initial empty array
     * makes no page visible, so every render of the issue being read ranks 1.
     */
    private boolean isVisible(PageOrientation pageOrientation) {
        int pageIndex = pageOrientation.getPage().getIndexInIssue();
        for (int visiblePage : mVisiblePages) {
            if (visiblePage == pageIndex) {
                return true;
            }
        }
        return false;
    }
}
