package nl.rensavik.networkmanager.api.utils

import nl.rensavik.networkmanager.api.models.player.Player

object PermissionPluginUtils {
    /**
     * Tries to find the player's prefix in the following order:
     * 1. NetworkManager's own permissions system
     * 2. LuckPerms Plugin
     * 3. UltraPermissions Plugin
     *
     * @param player The Player to get the prefix from
     * @return String with the player's prefix
     */
    fun getPlayerPrefix(player: Player): String {
        val plugin = player.networkManagerPlugin
        val permissionPlayer = plugin.permissionManager.getPermissionPlayer(player.name)
        val opLuckPermsHook = plugin.pluginHookManager.luckPermsHook
        val opUltraPermissionsHook = plugin.pluginHookManager.ultraPermissionsHook
        // "-" is returned when no source yields anything, so the result is never empty or null.
        var prefix: String = "-"
        if (permissionPlayer != null) {
            // If there is no prefix, the primary group's name is used, then "-".
            prefix = permissionPlayer.prefix ?: permissionPlayer.primaryGroup?.name ?: "-"
        }
        if (opLuckPermsHook.isPresent && opLuckPermsHook.get().isEnabled) {
            // Each later source overwrites the earlier prefix, so an enabled UltraPermissions hook
            // beats LuckPerms, which beats the own system. A null result from a hook keeps
            // whatever was found before.
            prefix = opLuckPermsHook.get().getPrefix(player.uuid) ?: prefix
        }
        if (opUltraPermissionsHook.isPresent && opUltraPermissionsHook.get().isEnabled) {
            prefix = opUltraPermissionsHook.get().getPrefix(player.uuid) ?: prefix
        }
        return prefix
    }

    /**
     * Tries to find the player's groups in the following order:
     * 1. NetworkManager's own permissions system
     * 2. LuckPerms Plugin
     * 3. UltraPermissions Plugin
     *
     * @param player The Player to get the groups from
     * @return List of Strings with the player's group names
     */
    fun getGroupsName(player: Player): List<String> {
        val plugin = player.networkManagerPlugin
        val permissionPlayer = plugin.permissionManager.getPermissionPlayer(player.name)
        val opLuckPermsHook = plugin.pluginHookManager.luckPermsHook
        val opUltraPermissionsHook = plugin.pluginHookManager.ultraPermissionsHook

        // Groups from every enabled source are appended, not merged, so the same name can appear
        // more than once.
        val groupNames = ArrayList<String>()
        if (permissionPlayer != null) {
            groupNames.addAll(permissionPlayer.groups.map { it.name })
        }

        if (opLuckPermsHook.isPresent && opLuckPermsHook.get().isEnabled) {
            groupNames.addAll(opLuckPermsHook.get().getGroups(player.uuid).map { it.name })
        }

        if (opUltraPermissionsHook.isPresent && opUltraPermissionsHook.get().isEnabled) {
            val user = opUltraPermissionsHook.get().getUser(player)
            if (user != null) {
                // Groups that do not resolve are skipped instead of adding null names.
                groupNames.addAll(user.groups.mapNotNull { it.get().orElse(null)?.name })
            }
        }

        return groupNames
    }

    /**
     * Tries to find the player's permissions in the following order:
     * 1. NetworkManager's own permissions system
     * 2. LuckPerms Plugin
     * 3. UltraPermissions Plugin
     *
     * @param player The Player to get the permissions from
     * @return List of Strings with the player's permissions
     */
    fun getPlayerPermissions(player: Player): List<String> {
        val plugin = player.networkManagerPlugin
        val permissionPlayer = plugin.permissionManager.getPermissionPlayer(player.name)
        val opLuckPermsHook = plugin.pluginHookManager.luckPermsHook
        val opUltraPermissionsHook = plugin.pluginHookManager.ultraPermissionsHook

        val allPermissions = ArrayList<String>()

        if (permissionPlayer != null) {
            allPermissions.addAll(permissionPlayer.permissionsInEffect)
        }

        if (opLuckPermsHook.isPresent && opLuckPermsHook.get().isEnabled) {
            allPermissions.addAll(opLuckPermsHook.get().getPermissions(player.uuid))
        }

        if (opUltraPermissionsHook.isPresent && opUltraPermissionsHook.get().isEnabled) {
            val permissions = opUltraPermissionsHook.get().getPlayerPermissions(player)
            // Only granted UltraPermissions entries are kept. Negated ones are not subtracted from
            // what the other sources added.
            allPermissions.addAll(permissions.filter { it.isPositive }.map { it.name })
        }
        return allPermissions
    }

    /**
     * Tries to find the player's longest punishment time based on the permissions with the provided prefix in the following order:
     * 1. NetworkManager's own permissions system
     * 2. LuckPerms Plugin
     * 3. UltraPermissions Plugin
     *
     * @param player The Player to get the permissions from
     * @param timePermission The prefix of the permission to search for. For example "networkmanager.command.mute.3mo" would become "networkmanager.command.mute"
     * @return Long? with the player's longest punishment time in milliseconds
     */
    fun getLongestPunishmentTimeByPermission(player: Player, timePermission: String): Long? {
        // Returns null when no matching permission has a parsable time; otherwise the largest
        // duration across all sources.
        return getPlayerPermissions(player).filter { it.startsWith(timePermission) }.mapNotNull {
            // The time is the part after the prefix, e.g. "3mo"
            val stringTime = it.substring(timePermission.length).removePrefix(".")
            // Suffixes that TimeUtils cannot parse are dropped by mapNotNull and do not fail the
            // whole lookup.
            TimeUtils.toMilliSecNullable(stringTime)
        }.maxOrNull()
    }
}
