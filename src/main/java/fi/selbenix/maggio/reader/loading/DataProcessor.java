package fi.selbenix.maggio.reader.loading;

/**
 * Turns downloaded bytes into what they stand for before they are read, such as by decrypting
 * them. The host app supplies it; one instance processes one payload.
 */
public interface DataProcessor {

    /**
     * Processes a whole payload at once.
     */
    byte[] processOnlyChunk(byte[] data);

    /**
     * Processes the next part of a streamed payload; the result may be shorter or longer.
     */
    byte[] processChunk(byte[] data, int offset, int length);

    /**
     * Ends a streamed payload and returns its last bytes.
     */
    byte[] finish();
}
