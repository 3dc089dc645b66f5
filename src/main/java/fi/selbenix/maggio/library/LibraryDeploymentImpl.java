package fi.selbenix.maggio.library;

/**
 * Sets the per-deployment parameters of the LibraryDeployment class.
 */
public class LibraryDeploymentImpl extends LibraryDeployment {
    /**
     * Authority string for this deployment.
     */
    @Override
    public String getAuthority() {
        return "uk.co.matchdaydigital.nottinghamforest";
    }
}
