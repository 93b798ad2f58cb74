// Stand-in for the shaded slimjar library loader (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.slimjar.app.builder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import nl.rensavik.networkmanager.shaded.slimjar.app.Application;

/**
 * Prepares the libraries an application needs before it starts. In this build every library is
 * bundled with the plugin and already on the class path, so there is nothing to download:
 * {@link #build()} only makes sure the download directory exists.
 */
public final class ApplicationBuilder {

    private final String applicationName;
    private Path downloadDirectoryPath;

    private ApplicationBuilder(String applicationName) {
        this.applicationName = applicationName;
    }

    /** A builder whose libraries are appended to the class path the caller was loaded from. */
    public static ApplicationBuilder appending(String applicationName) {
        return new ApplicationBuilder(applicationName);
    }

    public ApplicationBuilder downloadDirectoryPath(Path downloadDirectoryPath) {
        this.downloadDirectoryPath = downloadDirectoryPath;
        return this;
    }

    public Application build() throws IOException, ReflectiveOperationException, URISyntaxException, NoSuchAlgorithmException, InterruptedException {
        if (downloadDirectoryPath != null) {
            Files.createDirectories(downloadDirectoryPath);
        }
        return new Application(applicationName);
    }
}
