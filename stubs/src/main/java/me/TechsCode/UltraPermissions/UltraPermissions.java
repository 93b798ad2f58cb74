// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions;

/** The running plugin's API, set when the plugin starts; null while it is not running. */
public final class UltraPermissions {

    private static volatile UltraPermissionsAPI api;

    private UltraPermissions() {
    }

    public static UltraPermissionsAPI getAPI() {
        return api;
    }

    public static void setAPI(UltraPermissionsAPI api) {
        UltraPermissions.api = api;
    }
}
