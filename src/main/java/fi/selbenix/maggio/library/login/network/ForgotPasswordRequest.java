package fi.selbenix.maggio.library.login.network;

/**
 * The body of a forgot-password request.
 */
class ForgotPasswordRequest {
    /**
     * The address the password reset is asked for.
     */
    final String email;

    ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
