package fi.selbenix.ads.interfaces;

/**
 * Fetches the analytics user token and hands it to the listener.
 */
public interface IAnalyticsUserTokenDownloader {

    interface TokenListener {
        void onReceivedToken(String token);
    }

    /**
     * Set the listener before fetchUserToken, which hands the token to it.
     */
    void setTokenListener(TokenListener tokenListener);

    void fetchUserToken();
}
