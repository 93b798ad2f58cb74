/*
 * Contract that maps a repository plus a dependency to a collection of path strings for locating
 * that dependency.
 */
package nl.rensavik.networkmanager.shaded.slimjar.resolver.strategy;

import java.util.Collection;

import nl.rensavik.networkmanager.shaded.slimjar.resolver.data.Dependency;
import nl.rensavik.networkmanager.shaded.slimjar.resolver.data.Repository;

public interface PathResolutionStrategy {
    Collection<String> pathTo(Repository repository, Dependency dependency);
}
