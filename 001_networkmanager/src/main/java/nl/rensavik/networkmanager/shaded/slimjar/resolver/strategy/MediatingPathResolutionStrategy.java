/*
 * Routes each dependency to one of two path strategies: a non-null snapshot id sends it to the
 * snapshot strategy, anything else to the release strategy, and that strategy's paths are returned
 * as they are.
 */
package nl.rensavik.networkmanager.shaded.slimjar.resolver.strategy;

import java.util.Collection;

import nl.rensavik.networkmanager.shaded.slimjar.resolver.data.Dependency;
import nl.rensavik.networkmanager.shaded.slimjar.resolver.data.Repository;

public final class MediatingPathResolutionStrategy implements PathResolutionStrategy {

    private final PathResolutionStrategy releaseStrategy;
    private final PathResolutionStrategy snapshotStrategy;

    public MediatingPathResolutionStrategy(PathResolutionStrategy releaseStrategy, PathResolutionStrategy snapshotStrategy) {
        this.releaseStrategy = releaseStrategy;
        this.snapshotStrategy = snapshotStrategy;
    }

    @Override
    public Collection<String> pathTo(Repository repository, Dependency dependency) {
        // The snapshot id is the only thing checked; the repository is passed through untouched to
        // whichever strategy is chosen.
        if (dependency.snapshotId() != null) {
            return snapshotStrategy.pathTo(repository, dependency);
        }
        return releaseStrategy.pathTo(repository, dependency);
    }
}
