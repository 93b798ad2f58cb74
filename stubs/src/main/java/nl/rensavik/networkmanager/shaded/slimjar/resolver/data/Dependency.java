// Stand-in for the shaded slimjar library loader (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.slimjar.resolver.data;

/** A library by its Maven coordinates; {@code snapshotId} is null for releases. */
public record Dependency(String groupId, String artifactId, String version, String snapshotId) {
}
