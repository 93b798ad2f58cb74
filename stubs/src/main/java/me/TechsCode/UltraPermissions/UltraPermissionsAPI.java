// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions;

import me.TechsCode.UltraPermissions.storage.collection.UserList;

/** Entry point to the UltraPermissions data. */
public class UltraPermissionsAPI {

    private final UserList users = new UserList();

    public UserList getUsers() {
        return users;
    }
}
