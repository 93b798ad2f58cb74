// Stand-in for the kyori event-api subscriber (not served by any registry): only what the plugin calls.
package net.kyori.event;

@FunctionalInterface
public interface EventSubscriber<E> {
    void on(E event) throws Throwable;

    default int postOrder() {
        return 0;
    }
}
