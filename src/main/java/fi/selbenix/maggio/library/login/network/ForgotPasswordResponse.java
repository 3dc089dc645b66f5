package fi.selbenix.maggio.library.login.network;

/**
 * The answer to a forgot-password request: {"success": bool, "error": message?}.
 */
public class ForgotPasswordResponse {
    /**
     * No setters; the fields are filled only from the response JSON.
     */
    private boolean success;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
