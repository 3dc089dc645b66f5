package fi.selbenix.ads;

import java.io.File;
import java.util.List;

/**
 * What the slot ads need of the ad manager beyond its public interfaces.
 */
abstract class AdManagerInternal {

    /**
     * The identifiers of the ads kept in the container.
     */
    abstract List<String> getAdIdentifiers(File containerDir);
}
