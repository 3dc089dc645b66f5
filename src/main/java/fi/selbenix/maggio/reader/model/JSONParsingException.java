package fi.selbenix.maggio.reader.model;

/**
 * JSON that doesn't describe a model object.
 */
public class JSONParsingException extends Exception {

    /**
     * Carries only a message, with no cause attached.
     */
    public JSONParsingException(String message) {
        super(message);
    }
}
