// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.permission;

import com.velocitypowered.api.permission.PermissionFunction;
import com.velocitypowered.api.permission.PermissionProvider;
import com.velocitypowered.api.permission.PermissionSubject;

/**
 * Fired when a subject's permissions are set up (for a player: while logging in, before the
 * LoginEvent). The proxy then answers the subject's permission checks with the function the
 * provider creates; a listener may replace the provider.
 */
public final class PermissionsSetupEvent {
    private final PermissionSubject subject;
    private final PermissionProvider defaultProvider;
    private PermissionProvider provider;

    public PermissionsSetupEvent(PermissionSubject subject, PermissionProvider provider) {
        this.subject = subject;
        this.defaultProvider = provider;
        this.provider = provider;
    }

    public PermissionSubject getSubject() {
        return subject;
    }

    /**
     * The permission function of the subject from the current provider.
     */
    public PermissionFunction createFunction(PermissionSubject subject) {
        return provider.createFunction(subject);
    }

    public PermissionProvider getProvider() {
        return provider;
    }

    /**
     * Null puts the provider the event started with back.
     */
    public void setProvider(PermissionProvider provider) {
        this.provider = provider == null ? defaultProvider : provider;
    }
}
