/*
 * Shows the rows of a cursor loader as a grid of issue covers, leaving the concrete query to a
 * subclass through createIssuesQuery. onCreate builds the column-index query, the adapter and a
 * content observer, then starts the loader; onLoadFinished hands each new cursor to the adapter.
 * The first item view fixes one cover size for all cells, read from that row's size column and
 * optionally shrunk to the grid's measured size, and initGridView uses its width as the column
 * width. Between onResume and onPause the fragment listens for progress broadcasts and issue
 * content changes, and it restarts the loader on each resume. The host activity must implement
 * IssueCallbacks, which receives clicks routed through IssueGridClickListener.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.LibraryGridView;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

public abstract class BaseIssuesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
    IssueViewHolderProvider {
    /**
     * Fetched once in the constructor and used only for the empty-view text.
     */
    private final LocaleContext mLocaleContext;
    /**
     * Created in the constructor but registered only between onResume and onPause.
     */
    private BroadcastReceiver mProgressChangeReceiver;
    private LocalBroadcastManager mBroadcastManager;
    private IssueQuery mIssuesQuery;
    private IssuesAdapter mIssuesAdapter;
    private ContentObserver mContentObserver;

    private IssueCallbacks mCallbacks;
    protected LibraryGridView mGridView;
    protected int mLayoutResource;
    protected int mItemIssueLayoutResource;

    private IntSize mGridViewSize;
    private IntSize mCoverImageSize;

    public BaseIssuesFragment() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mProgressChangeReceiver = new ProgressChangeHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here, before onCreateView reads them, so a subclass can replace them after calling
        // super.onCreate.
        mLayoutResource = R.layout.m_fragment_issues_grid;
        mItemIssueLayoutResource = R.layout.m_grid_item_issue;

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mIssuesQuery = createIssuesQuery();
        // The first parsed cover size is kept and applied as the column width; mGridView is
        // already set by then, because newView runs only after onCreateView has given the grid
        // this adapter.
        mIssuesAdapter = new IssuesAdapter(getActivity()) {
            @Override
            protected void onImageSizeParsed(IntSize imageSize) {
                if (mCoverImageSize == null) {
                    mCoverImageSize = imageSize;
                    initGridView();
                }
            }
        };
        // The Handler is created on the thread running onCreate, so onChange runs there too; the
        // isAdded check keeps getLoaderManager from being used once the fragment is detached.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.verbose("onChange, restart loader for uri: " + uri + "@" + BaseIssuesFragment.this.getClass().getSimpleName() + ", self: "
                    + selfChange);
                if (isAdded()) {
                    getLoaderManager().restartLoader(mIssuesQuery.loaderId, Bundle.EMPTY, BaseIssuesFragment.this);
                } else {
                    Log.warn("content changed, but fragment already detached");
                }
            }
        };
        // The loader id comes from the subclass query, and this fragment receives its callbacks.
        getLoaderManager().initLoader(mIssuesQuery.loaderId, Bundle.EMPTY, this);
    }

    /**
     * Called once in onCreate, before the loader is started, so every index is known before any
     * cursor arrives.
     */
    abstract IssueQuery createIssuesQuery();

    /**
     * Holds the loader id plus column indexes into the loaded cursor; the adapter and the click
     * listener read every column through these, so they must match the cursor's column order.
     */
    static class IssueQuery {
        final int loaderId;
        final int name, coverImageUrl, coverImageSize;
        final int guid;

        final int progressMax, progressValue, progressState;

        final int iv;
        final int singleProductIdentifier, bundleProductIdentifier, productTag, subscriptionProductIds,
            purchasesDescription, productName;

        final int largeCoverImageUrl, largeCoverImageSize, description;

        public IssueQuery(final int loaderId, final int name, final int coverImageUrl, final int coverImageSize, final int guid,
            final int progressMax, final int progressValue, final int progressState, final int iv,
            final int singleProductIdentifier, final int bundleProductIdentifier, final int productTag, final int
            subscriptionProductIds, final int purchasesDescription, final int productName, final int largeCoverImageUrl,
            final int largeCoverImageSize, final int description) {
            this.loaderId = loaderId;
            this.name = name;
            this.coverImageUrl = coverImageUrl;
            this.coverImageSize = coverImageSize;
            this.guid = guid;
            this.progressMax = progressMax;
            this.progressValue = progressValue;
            this.progressState = progressState;
            this.iv = iv;
            this.singleProductIdentifier = singleProductIdentifier;
            this.bundleProductIdentifier = bundleProductIdentifier;
            this.productTag = productTag;
            this.subscriptionProductIds = subscriptionProductIds;
            this.purchasesDescription = purchasesDescription;
            this.productName = productName;
            this.largeCoverImageUrl = largeCoverImageUrl;
            this.largeCoverImageSize = largeCoverImageSize;
            this.description = description;
        }
    }

    /**
     * Starts with no cursor and flags 0; rows appear only when onLoadFinished swaps a cursor in.
     */
    class IssuesAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private IntSize mCoverSize;

        public IssuesAdapter(final Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View view = mInflater.inflate(mItemIssueLayoutResource, parent, false);
            // The size is computed from whichever row the cursor is on at the first newView and is
            // then reused for every later view, even after the cursor is swapped.
            if (mCoverSize == null) {
                final IntSize coverImageSize = calculateMaxCoverSize(cursor);
                onImageSizeParsed(coverImageSize);
                mCoverSize = coverImageSize;
            }
            // Every item image gets the same fixed size, so the item layout must contain an
            // ImageView with id m_image.
            ViewGroup.LayoutParams imageLayoutParams = ((ImageView) view.findViewById(R.id.m_image)).getLayoutParams();
            imageLayoutParams.width = mCoverSize.width;
            imageLayoutParams.height = mCoverSize.height;

            final IssueViewHolder holder = new IssueViewHolder(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final IssueViewHolder holder = (IssueViewHolder) view.getTag();

            final String coverImageUrl = cursor.getString(mIssuesQuery.coverImageUrl);
            // A null URL skips the image load; the title and URI are still bound.
            if (coverImageUrl != null) {
                UIUtils.getPicasso(context).load(coverImageUrl).into(holder.getImageView(), null);
            }
            holder.setTitle(formatIssueTitle(cursor));
            // The URI built from the guid is stored on the holder so getIssueViewHolder can find
            // this view later.
            holder.setIssueUri(LibraryContract.RemoteIssues.buildRemoteIssueUri(cursor.getString(mIssuesQuery.guid)));
        }

        /**
         * Does nothing by default; the fragment's anonymous subclass overrides it to record the
         * size.
         */
        protected void onImageSizeParsed(final IntSize imageSize) {
        }
    }

    /**
     * mGridViewSize is set only after the grid reports a non-zero size, so a call before that
     * returns the unscaled size.
     */
    private IntSize calculateMaxCoverSize(final Cursor cursor) {
        IntSize maxSize = LibraryContract.RemoteIssues.parseImageSize(cursor.getString(mIssuesQuery.coverImageSize));

        // optionally scale down to fit the grid view
        if (mGridViewSize != null && shouldScaleCoverImagesToGridViewSize()) {
            maxSize = getScaledCoverSize(maxSize, mGridViewSize);
        }
        return maxSize;
    }

    /**
     * Example: image 800x600 and target 700x1000 give buffer 700/7 = 100, target 600x900, xScale
     * 600/800 = 0.75 and yScale 1, so the scale is 0.75 and the result is 600x450.
     */
    private IntSize getScaledCoverSize(IntSize size, IntSize targetSize) {
        Log.verbose("image " + size.toString() + " vs target " + targetSize.toString());

        int w = size.width;
        int h = size.height;
        int tw = targetSize.width;
        int th = targetSize.height;

        // A zero target dimension would make the scale zero, so the size is returned unchanged.
        if (tw == 0 || th == 0) {
            return size;
        }

        // leave some margin around the cover
        int buffer = Math.min(tw, th) / 7;
        tw = tw - buffer;
        th = th - buffer;

        float xScale = 1;

        if (w > tw) {
            xScale = (float) tw / w;
        }

        float yScale = 1;

        if (h > th) {
            yScale = (float) th / h;
        }

        // Taking the smaller factor keeps the aspect ratio, and since neither factor exceeds 1,
        // covers are only ever shrunk.
        float scale = Math.min(xScale, yScale);

        Log.debug("Ratio: " + scale);

        // The cast truncates toward zero, so results can be up to one pixel smaller than exact.
        return new IntSize((int) (w * scale), (int) (h * scale));
    }

    /**
     * Maybe we should scale the cover images to be fit inside grid view as nice as possible. Returns false by default. Override this
     * and return true if needed
     */
    protected boolean shouldScaleCoverImagesToGridViewSize() {
        return false;
    }

    /**
     * Subclasses may override this to build a different title from the same row.
     */
    protected String formatIssueTitle(final Cursor cursor) {
        return cursor.getString(mIssuesQuery.name);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(mLayoutResource, container, false);
        mGridView = (LibraryGridView) rootView.findViewById(R.id.m_grid);
        mGridView.setAdapter(mIssuesAdapter);
        mGridView.setOnItemClickListener(createIssueGridClickListener());
        // Zero sizes are ignored so that a grid not yet laid out does not turn off scaling with a
        // zero target.
        mGridView.setSizeListener(new LibraryGridView.SizeListener() {
            @Override
            public void onSizeResolved(final int w, final int h) {
                if (w != 0 && h != 0) {
                    mGridViewSize = new IntSize(w, h);
                }
            }
        });

        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        setEmptyText(emptyView);
        mGridView.setEmptyView(emptyView);
        // Applies the column width right away if the cover size is already known, for example when
        // the view is recreated; otherwise onImageSizeParsed applies it later.
        initGridView();
        return rootView;
    }

    /**
     * The delegate reads the fields at click time, so clicks always use the current adapter and
     * query.
     */
    private IssueGridClickListener createIssueGridClickListener() {
        IssueGridClickListener.Delegate delegate = new IssueGridClickListener.Delegate() {
            @Override
            public IssuesAdapter getIssuesAdapter() {
                return mIssuesAdapter;
            }

            @Override
            public IssueQuery getIssueQuery() {
                return mIssuesQuery;
            }

            @Override
            public void onIssueSelected(final IssueOpenMeta issueOpenMeta, final View itemImageView) {
                mCallbacks.onIssueSelected(issueOpenMeta, itemImageView);
            }
        };
        return new IssueGridClickListener(delegate);
    }

    @Override
    public void onAttach(final Activity activity) {
        // Fails fast before super.onAttach if the activity cannot receive issue selections.
        if (!(activity instanceof IssueCallbacks)) {
            throw new IllegalStateException(activity + " does not implement " + IssueCallbacks.class);
        }
        mCallbacks = (IssueCallbacks) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Drops the reference to the activity so it is not held after detach.
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        getActivity().getContentResolver().registerContentObserver(LibraryContract.RemoteIssues.CONTENT_URI, true, mContentObserver);
        // The observer is off while paused, so restarting here picks up any changes made in the
        // meantime.
        getLoaderManager().restartLoader(mIssuesQuery.loaderId, Bundle.EMPTY, this);
    }

    @Override
    public void onPause() {
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        super.onPause();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // swapCursor does not close the old cursor; the loader stays in charge of closing its
        // cursors.
        mIssuesAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        mIssuesAdapter.swapCursor(null);
    }

    /**
     * Does nothing until a cover size is known.
     */
    protected void initGridView() {
        if (mCoverImageSize != null) {
            mGridView.setColumnWidth(mCoverImageSize.width);
        }
    }

    @Override
    public IssueViewHolder getIssueViewHolder(final Uri issueUri) {
        IssueViewHolder result = null;
        int count = mGridView.getChildCount();
        for (int i = 0; i < count; i++) {
            final IssueViewHolder holder = (IssueViewHolder) mGridView.getChildAt(i).getTag();
            if (issueUri.equals(holder.getIssueUri())) {
                result = holder;
                break;
            }
        }
        return result;
    }

    /**
     * Subclasses may override this to show different text when there are no issues.
     */
    protected void setEmptyText(final TextView emptyView) {
        emptyView.setText(mLocaleContext.getString(R.string.ui_issues_empty_text));
    }
}
