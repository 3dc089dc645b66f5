package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that tells its listener its size, so that the columns can be fitted to it.
 */
public class LibraryGridView extends GridView {

    public interface SizeListener {
        void onSizeResolved(int w, int h);
    }

    private SizeListener mSizeListener;

    public LibraryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeListener(SizeListener sizeListener) {
        mSizeListener = sizeListener;
    }

    /**
     * The grid lays out its cells again for a new column width only when it has cells, and the
     * width may be set while it makes its first cell; so its cells are made again after that
     * layout.
     */
    @Override
    public void setColumnWidth(int columnWidth) {
        // Compared before the super call changes the requested width.
        boolean changed = columnWidth != getRequestedColumnWidth();
        super.setColumnWidth(columnWidth);
        if (changed && getChildCount() == 0) {
            // Posted, so the reset runs after the current layout rather than inside it.
            post(new Runnable() {
                @Override
                public void run() {
                    // Setting the same adapter again drops the cells and makes them anew at the
                    // new width.
                    setAdapter(getAdapter());
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeListener != null) {
            // Called on every size change, the first layout included.
            mSizeListener.onSizeResolved(w, h);
        }
    }
}
