package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.standalone.BuildConfig;
import fi.selbenix.richiekit.Assertions;

/**
 * The settings of one deployment of the library; LibraryDeploymentImpl gives them.
 */
public abstract class LibraryDeployment {

    /**
     * Made when the class loads.
     */
    public static final LibraryDeployment INSTANCE = new LibraryDeploymentImpl();

    /**
     * The authority of the deployment's content provider.
     */
    public abstract String getAuthority();

    /**
     * An authority "a.b" gives "a.b.action."; getExtraPrefix gives "a.b.extra." alike.
     */
    public String getActionPrefix() {
        return getAuthority() + ".action.";
    }

    public String getExtraPrefix() {
        return getAuthority() + ".extra.";
    }

    /**
     * A preview deployment shows authors the issues of their accounts, and has no app config.
     */
    public boolean isPreview() {
        return false;
    }

    /**
     * Failed assertions throw in debug builds.
     */
    public void setAssertDebugMode() {
        Assertions.setDebugMode(BuildConfig.DEBUG);
    }
}
