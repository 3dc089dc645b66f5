package fi.selbenix.richiekit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

public class Helpers {
	/**
	 * Saves the given data as a string to the given file.
	 * Removes all original data in that file.
	 *
	 * @param filename file to save the data into
	 * @param data     data to save
	 * @return true on success, false on failure
	 */
	public static boolean saveStringToDisk(File filename, String data) {
		return saveBytesToDisk(filename, data.getBytes());
	}

	/**
	 * Saves the given data to the given file.
	 * Removes all original data in that file.
	 *
	 * @param filename file to save the data into
	 * @param data     bytes to save
	 * @return true on success, false on failure
	 */
	public static boolean saveBytesToDisk(final File filename,
										  final byte[] data) {
		boolean success;
		// Writes through AtomicFile so a failed write leaves the previous file contents in place
		// instead of a partial file.
		AtomicFile atomicFile = new AtomicFile(filename);
		FileOutputStream outputStream = null;

		try {
			Log.debug("Saving to " + filename.getPath());
			outputStream = atomicFile.startWrite();
			outputStream.write(data);
			atomicFile.finishWrite(outputStream);
			success = true;
		} catch (final Exception e) {
			Log.error(e);
			try {
				// Rolls back the pending write. It is wrapped separately because outputStream is
				// still null if startWrite() threw, and a failure here must not hide the original
				// error or skip returning false.
				atomicFile.failWrite(outputStream);
			} catch (final Exception e2) {
				Log.error(e2);
			}
			success = false;
		}

		return success;
	}

	/**
	 * Recursively deletes all files and directories under the given parent directory.
	 * @param directory Directory to delete.
	 * @return True if directory (and all of its files) were successfully deleted.
	 */
	public static boolean deleteDirectory(final File directory) {
		try {
			Log.debug("Deleting directory " + directory.getPath());
			org.apache.commons.io.FileUtils.deleteDirectory(directory);
			return true;
		} catch (final Exception e) {
			Log.debug(e.toString());
			return false;
		}
	}

	/**
	 * Deletes a directory with its contents efficiently.
	 * Moves the directory under a temporary name and deletes it in the background, so that other threads don't have to wait
	 * for the directory to be deleted.
	 */
	public static final void deleteDirectoryInBackground(final File directoryToDelete, final File tempRoot, final Executor backgroundExecutor) {
		try {
			// createTempFile is used only to get a unique name under tempRoot. The file it creates
			// is removed next, so renameTo can move the directory onto that name.
			final File uniquedTempDest = File.createTempFile("directory", "", tempRoot);
			uniquedTempDest.delete(); // Need to delete the file created by createTempFile
			// On a failed rename, the directory is deleted synchronously on the calling thread,
			// with up to three attempts.
			if (!directoryToDelete.renameTo(uniquedTempDest)) {
				Log.error("Moving directory to temp location failed. Directory '" + directoryToDelete.getAbsolutePath() + "', temp location '" + uniquedTempDest.getAbsolutePath() +"'.");
				// If rename failed, just delete the directory on whatever thread this method was called.
				for (int i = 0; i < 3; i++) {
					boolean deleted = deleteDirectory(directoryToDelete);
					if (deleted) {
						break;
					}
					Log.error("Failed deleting directory '" + directoryToDelete.getAbsolutePath() + "'.");
				}
			} else {
				// After the rename, the original path is already free, so callers can reuse it at
				// once while the moved copy is deleted on the executor, again with up to three
				// attempts.
				backgroundExecutor.execute(new Runnable() {
					@Override
					public final void run() {
						for (int i = 0; i < 3; i++) {
							boolean deleted = deleteDirectory(uniquedTempDest);
							if (deleted) {
								break;
							}
							Log.error("Failed deleting directory '" + uniquedTempDest + "'.");
						}
					}
				});
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so callers get no signal that deletion
			// failed.
			Log.error("Deleting directory failed.", e);
		}
	}

	/**
	 * Tries to load a raw resource as a string.
	 * @param context Context.
	 * @param resourceId Resource id.
	 * @return Contents of the resource. Null on error.
	 */
	public static String loadRawStringResource(final Context context, final int resourceId) {
		final InputStream inputStream = context.getResources().openRawResource(resourceId);

		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

		final StringBuilder text = new StringBuilder();
		try {
			String line;
			// Each line is re-terminated with '\n', so CRLF endings are normalised and a final
			// newline is always added, even when the resource has none.
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (final Exception e) {
			Log.error(e);
			return null;
		} finally {
			// Closing the reader closes the resource stream too.
			org.apache.commons.io.IOUtils.closeQuietly(bufferedReader);
		}
		return text.toString();
	}

	/**
	 * Load a string from disk
	 * @param file the file to load the string from
	 * @return file content as a string
	 */
	public static String loadStringFromDisk(final File file) {
		String result;
		try {
			Log.debug("Loading " + file.getPath());
			// Uses the platform default charset.
			result = org.apache.commons.io.FileUtils.readFileToString(file);
		} catch (final Exception e) {
			Log.debug(e.toString());
			result = null;
		}
		return result;
	}

	/**
	 * Load bytes from disk
	 * @param file the file to load the data from
	 * @return file content as bytes
	 */
	public static byte[] loadBytesFromDisk(final File file) {
		byte[] result;
		try {
			Log.debug("Loading " + file.getPath());
			result = org.apache.commons.io.FileUtils.readFileToByteArray(file);
		} catch (final Exception e) {
			Log.debug(e);
			result = null;
		}
		return result;
	}

	/**
	 * Copy a file.
	 * @param fromFile source file.
	 * @param toFile dest file.
	 * @return true on success, false on failure
	 */
	public static boolean copyFile(final File fromFile, final File toFile) {
		try {
			Log.debug("Copying " + fromFile.getPath() + " to " + toFile.getPath());
			org.apache.commons.io.FileUtils.copyFile(fromFile, toFile);
			return true;
		} catch (final Exception e) {
			Log.debug(e.toString());
			return false;
		}
	}

	/**
	 * Recursively copy a directory.
	 * @param fromDir source directory.
	 * @param targetDir dest directory.
	 * @return true on success, false on failure
	 */
	public static boolean copyDirectory(final File fromDir, final File targetDir) {
		try {
			Log.debug("Copying directory " + fromDir.getPath() + " to " + targetDir.getPath());
			org.apache.commons.io.FileUtils.copyDirectory(fromDir, targetDir);
			return true;
		} catch (final Exception e) {
			Log.debug(e.toString());
			return false;
		}
	}

	/**
	 * Return current time in milliseconds as a string
	 * @return time in milliseconds as string
	 */
	public static String getTimeAsMilliseconds() {
		Date date = new Date();
		return String.valueOf(date.getTime());
	}

	/**
	 * Checks whether the given intent can be resolved to an actual activity.
	 *
	 * @param ctx    Context.
	 * @param intent Intent.
	 * @return True if an activity can be found for the given intent.
	 */
	public static boolean isIntentAvailable(final Context ctx,
											final Intent intent) {
		final PackageManager packageManager = ctx.getPackageManager();
		// A null PackageManager counts as "no activity available" rather than throwing.
		return (null != packageManager) && packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Gets the display density scale for converting between pixels and dp units.
	 *
	 * @param context Context.
	 * @return Display density scale.
	 */
	public static float getDisplayDensityScale(final Context context) {
		// Converting 1 dp gives the density factor, e.g. 2.0 on a display with a density of 320
		// dpi.
		return convertDpToPixels(context, 1f);
	}

	/**
	 * Gets the average physical dpi of the display relative to the default density.
	 *
	 * @param context Context.
	 * @return Display dpi scale.
	 */
	public static float getDisplayDpiScale(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Averages the physical x and y dpi and divides by 160, e.g. xdpi 300 and ydpi 340 give
		// 320 / 160 = 2.0.
		return (metrics.xdpi + metrics.ydpi) / 2 / DisplayMetrics.DENSITY_DEFAULT;
	}

	/**
	 * Converts given density-independent pixel to pixels.
	 *
	 * @param context Context.
	 * @param dp      Density-independent pixel value to convert to pixels.
	 * @return Number of pixels corresponding to given pixel count.
	 */
	public static float convertDpToPixels(final Context context,
										  final float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Get the current resolution of the display.
	 * @param context the context to get the current resolution for
	 * @return the current resolution of the display
	 */
	public static IntSize getDisplayResolution(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new IntSize(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Get gzipped bytes array
	 *
	 * @param data input data to gzip
	 * @return gzipped bytes
	 */
	public static byte[] getGzippedBytes(final byte[] data) {
		GZIPOutputStream gzipOutputStream = null;
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

			gzipOutputStream.write(data);
			gzipOutputStream.flush();
			// The GZIP trailer is written only on close, so the stream must be closed before the
			// buffer is read. Setting the reference to null stops finally from closing it a second
			// time.
			gzipOutputStream.close();
			gzipOutputStream = null;

			return byteArrayOutputStream.toByteArray();
		} catch (final Exception e) {
			Log.error(e);
		} finally {
			if (gzipOutputStream != null) {
				try {
					gzipOutputStream.close();
				} catch (final Exception e) {
					Log.error(e);
				}
			}
		}
		// Returns null only when compression threw.
		return null;
	}
}
