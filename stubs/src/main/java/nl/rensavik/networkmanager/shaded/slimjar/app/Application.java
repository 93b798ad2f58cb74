// Stand-in for the shaded slimjar library loader (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.slimjar.app;

/** What {@link nl.rensavik.networkmanager.shaded.slimjar.app.builder.ApplicationBuilder#build()} produced. */
public final class Application {

    private final String name;

    public Application(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
