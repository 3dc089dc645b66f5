package fi.selbenix.maggio.reader.model;

/**
 * Issue metadata XML that can't be read.
 */
public class XMLParsingException extends Exception {

    /**
     * Keeps the underlying parser failure as the cause.
     */
    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
