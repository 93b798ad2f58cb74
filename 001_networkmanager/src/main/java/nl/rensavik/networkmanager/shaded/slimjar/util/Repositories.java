/*
 * Gives a repository URL as a string that ends in '/', adding one only when missing, so a URL
 * ending "repo" becomes "repo/" and appended paths join cleanly.
 */
package nl.rensavik.networkmanager.shaded.slimjar.util;

import nl.rensavik.networkmanager.shaded.slimjar.resolver.data.Repository;

public final class Repositories {

    private Repositories() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not meant to be instantiated");
    }

    public static String fetchFormattedUrl(Repository repository) {
        var repoUrl = repository.url().toString();
        if (!repoUrl.endsWith("/")) repoUrl = repoUrl + "/";

        return repoUrl;
    }
}
