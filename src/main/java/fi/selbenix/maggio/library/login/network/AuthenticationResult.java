/*
 * Carries the outcome of an authentication request: its category, any exception the download
 * reported and the finished download itself, for listeners to inspect.
 */
package fi.selbenix.maggio.library.login.network;

import fi.selbenix.richiekit.URLDownload;

public class AuthenticationResult {

    public enum ResultType {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }
    public final ResultType resultType;
    public final Exception exception;
    public final URLDownload download;

    public AuthenticationResult(ResultType resultType, Exception exception, URLDownload download){
        this.resultType = resultType;
        this.exception = exception;
        this.download = download;
    }
}
