// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions.storage.objects;

/** A permission node, granted (positive) or negated. */
public class Permission {

    private final String name;
    private final boolean positive;

    public Permission(String name, boolean positive) {
        this.name = name;
        this.positive = positive;
    }

    public String getName() {
        return name;
    }

    public boolean isPositive() {
        return positive;
    }
}
