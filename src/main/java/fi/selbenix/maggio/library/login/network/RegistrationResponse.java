package fi.selbenix.maggio.library.login.network;

/**
 * The answer to a registration: {"success": bool, "error": message?, "username", "password"},
 * the credentials to sign in with.
 */
public class RegistrationResponse {
    /**
     * No setters; all four fields come from the response JSON by name.
     */
    private boolean success;
    private String error;
    private String username;
    private String password;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
