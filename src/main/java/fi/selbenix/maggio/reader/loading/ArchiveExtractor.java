/*
 * Ties a download to a streaming TAR reader through one lock. The downloader calls
 * noteBytesAreReadableFromSourceFile as data arrives and setSourceFileSize once the total is
 * known; each call wakes the reader thread that startExtracting starts. On that thread,
 * GrowingFileInputStream feeds extract either directly or through ProcessedInputStream, and
 * extract writes each regular entry under a .part name before renaming it. Results reach the main
 * looper through post, as one callback per file followed by one success or failure. cancel sets a
 * flag that makes the next read throw and makes post drop everything still queued.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Extracts a TAR archive on a background thread while it is still being downloaded: it reads only
 * the bytes that the download has written, waiting for more, until it has the whole source file
 * or the archive's end. The bytes go through the data processor first when there is one.
 * Callbacks come on the main thread.
 */
class ArchiveExtractor {

    interface Listener {
        void onExtractionSucceeded(ArchiveExtractor extractor);

        void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath);

        void onExtractionFailed(ArchiveExtractor extractor, Exception error);
    }

    /**
     * TAR headers and entry data come in 512-byte blocks; entry data is padded up to the next
     * whole block.
     */
    private static final int BLOCK_SIZE = 512;
    /**
     * Longest single wait before the reader rechecks the file length, so a missed notify delays it
     * by at most this long.
     */
    private static final long WAIT_MS = 1000;

    /**
     * Guards mSourceFileSize and carries the notifications that wake a waiting reader.
     */
    private final Object mLock = new Object();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    /**
     * -1 means not yet known; until it is set, a read that finds no new bytes waits instead of
     * ending the stream.
     */
    private long mSourceFileSize = -1;
    /**
     * Read on the reader thread and in the main-thread callbacks, so a write from cancel must be
     * seen by both.
     */
    private volatile boolean mCancelled;

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Set under the lock the reader holds while comparing its position to the size, so the reader
     * can't miss it between that check and its wait.
     */
    void setSourceFileSize(long size) {
        synchronized (mLock) {
            mSourceFileSize = size;
            mLock.notifyAll();
        }
    }

    /**
     * Only wakes the reader; it carries no count, since the reader measures the file itself.
     */
    void noteBytesAreReadableFromSourceFile() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Wakes the reader at once, so it sees the flag instead of sleeping out WAIT_MS.
     */
    void cancel() {
        mCancelled = true;
        noteBytesAreReadableFromSourceFile();
    }

    /**
     * dataProcessor may be null; the file's bytes are then read as the TAR stream itself. The
     * thread is not kept, so it ends only through cancel, a failure or the end of the archive.
     */
    void startExtracting(final File sourceFile, final File destinationDir, final DataProcessor dataProcessor) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream source = new GrowingFileInputStream(sourceFile)) {
                    extract(dataProcessor != null ? new ProcessedInputStream(source, dataProcessor) : source, destinationDir);
                    // Reached on an all-zero block, or on a clean end of stream before a header.
                    post(null, null);
                } catch (Exception e) {
                    // A failure after cancel, such as the reader's cancellation IOException, is
                    // neither logged nor reported.
                    if (!mCancelled) {
                        Log.error("Extracting " + sourceFile + " failed.", e);
                        post(null, e);
                    }
                }
            }
        }, "fi.selbenix.Maggio.ArchiveExtractor");
        thread.start();
    }

    private void extract(InputStream in, File destinationDir) throws IOException {
        // The trailing separator makes the prefix check below reject a sibling such as dest-other,
        // which a bare prefix would match.
        String rootPath = destinationDir.getCanonicalPath() + File.separator;
        byte[] header = new byte[BLOCK_SIZE];
        byte[] buffer = new byte[64 * 1024];
        // readFully returns false only at a clean end between entries; an end inside a header
        // throws.
        while (readFully(in, header)) {
            // One all-zero block is taken as the end of the archive, and nothing after it is read.
            if (isZeroBlock(header)) {
                return;
            }
            // Offsets follow the ustar header: name at 0 (100 bytes), size at 124 (12 octal
            // digits), type flag at 156 and name prefix at 345 (155 bytes).
            String name = field(header, 0, 100);
            String prefix = field(header, 345, 155);
            if (prefix.length() > 0) {
                name = prefix + "/" + name;
            }
            String sizeField = field(header, 124, 12).trim();
            // The size field is octal text: "00000001750" is 1000 bytes. A blank field means 0.
            long size = sizeField.isEmpty() ? 0 : Long.parseLong(sizeField, 8);
            char type = (char) header[156];
            // Type '0' and a NUL byte both mean a regular file. Every other type, directories
            // included, has its data skipped and creates nothing.
            boolean regularFile = type == '0' || type == 0;
            if (name.startsWith("./")) {
                name = name.substring(2);
            }
            File file = new File(destinationDir, name);
            // Canonical paths resolve .. and existing symbolic links, so an entry such as ../x
            // that lands outside destinationDir fails the whole extraction.
            if (!file.getCanonicalPath().startsWith(rootPath)) {
                throw new IOException("Archive entry escapes the destination: " + name);
            }
            // A file gets its name only once it is whole: the processor counts the files that an
            // interrupted run left on disk as extracted.
            File partFile = new File(file.getPath() + ".part");
            OutputStream out = null;
            if (regularFile) {
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create " + parent);
                }
                // out stays null for other entry types, so the loop below only consumes their
                // blocks.
                out = new FileOutputStream(partFile);
            }
            try {
                // For size 1000, padded is (1000+511)/512*512 = 1024. The loop consumes all 1024
                // bytes so the next header starts on a block boundary, but it writes only 1000.
                long padded = (size + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
                for (long remaining = padded; remaining > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (n < 0) {
                        throw new IOException("Archive ends inside " + name);
                    }
                    // dataLeft is the file bytes still unwritten. With size 1000, a first read of
                    // 600 writes 600. A second read of 424 gives dataLeft 1000-600 = 400, so it
                    // writes 400 and drops 24 padding bytes.
                    long dataLeft = size - (padded - remaining);
                    if (out != null && dataLeft > 0) {
                        out.write(buffer, 0, (int) Math.min(n, dataLeft));
                    }
                    remaining -= n;
                }
            } finally {
                // Closed on failure as well, and always before the rename below.
                if (out != null) {
                    out.close();
                }
            }
            if (regularFile) {
                if (!partFile.renameTo(file)) {
                    throw new IOException("Could not name " + file);
                }
                // Posted for each file as soon as it is renamed, before later entries are read.
                post(name, null);
            }
        }
    }

    /**
     * Both arguments null means the archive finished. The cancel check runs on the main thread, so
     * a message posted before cancel but run after it is dropped.
     */
    private void post(final String extractedFile, final Exception error) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                if (error != null) {
                    mListener.onExtractionFailed(ArchiveExtractor.this, error);
                } else if (extractedFile != null) {
                    mListener.onExtractedFile(ArchiveExtractor.this, extractedFile);
                } else {
                    mListener.onExtractionSucceeded(ArchiveExtractor.this);
                }
            }
        });
    }

    /**
     * Loops because read may return fewer bytes than asked, which GrowingFileInputStream does
     * whenever only part of the block is on disk.
     */
    private static boolean readFully(InputStream in, byte[] block) throws IOException {
        int read = 0;
        while (read < block.length) {
            int n = in.read(block, read, block.length - read);
            if (n < 0) {
                if (read == 0) {
                    return false;
                }
                throw new IOException("Archive ends inside a header");
            }
            read += n;
        }
        return true;
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first NUL or after length bytes, so a field that fills its whole width needs no
     * terminator.
     */
    private static String field(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Reads a file that is still being written, waiting for bytes until the source file size is
     * reached.
     */
    private class GrowingFileInputStream extends InputStream {
        private final RandomAccessFile mFile;
        /**
         * Counts the bytes already handed out; each read seeks here before reading.
         */
        private long mPosition;

        GrowingFileInputStream(File file) throws IOException {
            mFile = new RandomAccessFile(file, "r");
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Returns as soon as any bytes are on disk, possibly fewer than length. It returns -1
            // only once the known size is reached with nothing left.
            while (true) {
                if (mCancelled) {
                    throw new IOException("Extraction cancelled");
                }
                // Measured on each pass, so bytes the downloader writes during a wait are picked
                // up after the next wake or timeout.
                long available = mFile.length() - mPosition;
                if (available > 0) {
                    mFile.seek(mPosition);
                    int n = mFile.read(buffer, offset, (int) Math.min(length, available));
                    mPosition += n;
                    return n;
                }
                synchronized (mLock) {
                    // Checked under the lock that setSourceFileSize takes, so a size set after the
                    // length check either is seen here or wakes this wait.
                    if (mSourceFileSize >= 0 && mPosition >= mSourceFileSize) {
                        return -1;
                    }
                    try {
                        mLock.wait(WAIT_MS);
                    } catch (InterruptedException e) {
                        // An interrupt becomes an IOException, which ends the extraction like any
                        // other failure.
                        throw new IOException(e);
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            mFile.close();
        }
    }

    /**
     * Passes a stream through the data processor.
     */
    private static class ProcessedInputStream extends InputStream {
        private final InputStream mSource;
        private final DataProcessor mDataProcessor;
        private final byte[] mChunk = new byte[64 * 1024];
        /**
         * Processed bytes not yet handed out, from mProcessedOffset to the end.
         */
        private byte[] mProcessed = new byte[0];
        private int mProcessedOffset;
        private boolean mFinished;

        ProcessedInputStream(InputStream source, DataProcessor dataProcessor) {
            mSource = source;
            mDataProcessor = dataProcessor;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Loops because a chunk may process to nothing, since the interface allows a result
            // shorter than its input. finish is called once, at the source's end, and its bytes
            // are drained before -1 is returned.
            while (mProcessedOffset >= mProcessed.length) {
                if (mFinished) {
                    return -1;
                }
                int n = mSource.read(mChunk);
                byte[] processed;
                if (n < 0) {
                    processed = mDataProcessor.finish();
                    mFinished = true;
                } else {
                    processed = mDataProcessor.processChunk(mChunk, 0, n);
                }
                // A null result counts as no bytes.
                mProcessed = processed != null ? processed : new byte[0];
                mProcessedOffset = 0;
            }
            int n = Math.min(length, mProcessed.length - mProcessedOffset);
            System.arraycopy(mProcessed, mProcessedOffset, buffer, offset, n);
            mProcessedOffset += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            mSource.close();
        }
    }
}
