/*
 * Wraps an executor so that after cancel, new commands are dropped and commands already queued are
 * skipped when they come to run.
 */
package fi.selbenix.richiekit;

import java.util.concurrent.Executor;

public class CancelableExecutor implements Executor {

	private volatile boolean mCanceled;
	private final Executor mExecutor;

	public CancelableExecutor(Executor executor) {
		mExecutor = executor;
	}

	public void cancel() {
		mCanceled = true;
	}

	@Override
	public void execute(final Runnable command) {
		if (mCanceled) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Rechecked here because cancel may be called after the command was queued but
				// before it runs.
				if (!mCanceled) {
					command.run();
				}
			}
		});
	}

}
