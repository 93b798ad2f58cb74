// Stand-in for the shaded slimjar library loader (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.slimjar.resolver.data;

import java.net.URL;

/** A Maven repository by its base URL. */
public record Repository(URL url) {
}
