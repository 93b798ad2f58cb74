/*
 * Bridges the plugin to LuckPerms. load() fetches the LuckPerms API, registers the LuckPerms
 * placeholders and only then finishes loading through the superclass. Every query goes through
 * getLuckPerms(), which throws until load() has stored the API, so callers must load first. When
 * the user lookup finds nobody, the user methods return null or an empty result. Context
 * calculators added here are recorded so they can be unregistered together later.
 */
package nl.rensavik.networkmanager.common.hooks

import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.context.ContextCalculator
import net.luckperms.api.context.ImmutableContextSet
import net.luckperms.api.model.group.Group
import net.luckperms.api.model.user.User
import net.luckperms.api.node.NodeType
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.hooks.LuckPermsHook
import nl.rensavik.networkmanager.api.hooks.PluginHookModule
import nl.rensavik.networkmanager.common.placeholders.LuckPermsPlaceholders
import java.util.Optional
import java.util.UUID
import java.util.function.Supplier

class NMLuckPermsHook(private val networkManager: NetworkManagerPlugin) : PluginHookModule(networkManager, "LuckPerms"), LuckPermsHook {
    /**
     * Stays null if the module is disabled or LuckPermsProvider.get() fails.
     */
    private var luckPerms: LuckPerms? = null
    /**
     * Only calculators added through registerContextCalculator, so unregistering leaves other
     * plugins' calculators alone.
     */
    private val registeredCalculators = ArrayList<ContextCalculator<*>>()

    override fun load() {
        if (!isEnabled) {
            return
        }

        // LuckPermsProvider.get() throws IllegalStateException when the API is not loaded.
        // Catching it leaves luckPerms null and skips the placeholders, super.load() and the log
        // line.
        try {
            luckPerms = LuckPermsProvider.get()
            networkManager.placeholderManager.registerPlaceholder(LuckPermsPlaceholders(networkManager))
            super.load()
            networkManager.logger.info("hooked into $name!")
        } catch (ignore: IllegalStateException) {
        }
    }

    /**
     * Throws through getLuckPerms() when not hooked. Clearing afterwards makes a second call a
     * no-op.
     */
    fun unregisterRegisteredCalculators() {
        registeredCalculators.forEach { getLuckPerms().contextManager.unregisterCalculator(it) }
        registeredCalculators.clear()
    }

    override fun getVersion(): String {
        return getLuckPerms().pluginMetadata.version
    }

    override fun getPermissionUser(userName: String): User? {
        return getLuckPerms().userManager.getUser(userName)
    }

    override fun getPermissionUser(uuid: UUID): User? {
        return getLuckPerms().userManager.getUser(uuid)
    }

    override fun getUserPrimaryGroup(uuid: UUID): Group? {
        val user = getPermissionUser(uuid) ?: return null
        return getGroup(user.primaryGroup)
    }

    /**
     * Prefers the group's friendlyName, falling back to the raw primary group name when the group
     * manager has no such group. Returns null only when the user is missing.
     */
    override fun getUserPrimaryGroupName(uuid: UUID): String? {
        val user = getPermissionUser(uuid)

        if (user == null) {
            networkManager.debug("Trying to get LuckPerms user $uuid but user was null.")
            return null
        }
        val groupName = user.primaryGroup
        val group = getGroup(groupName)
        return group?.friendlyName ?: groupName
    }

    override fun getGroup(groupName: String): Group? {
        return getLuckPerms().groupManager.getGroup(groupName)
    }

    /**
     * Includes inherited nodes but keeps only permission nodes whose contexts the user's query
     * options satisfy and whose value is true, so negated permissions are dropped.
     */
    override fun getPermissions(uuid: UUID): List<String> {
        val user = getPermissionUser(uuid) ?: return emptyList()
        return user.resolveInheritedNodes(user.queryOptions).asSequence()
            .filter { user.queryOptions.satisfies(it.contexts) }
            .filter { NodeType.PERMISSION.matches(it) }
            .filter { it.value }
            .map { NodeType.PERMISSION.cast(it) }
            .map { it.permission }
            .toList()
    }

    override fun getContexts(user: User): Optional<ImmutableContextSet> {
        return getLuckPerms().contextManager.getContext(user)
    }

    override fun getPrefix(uuid: UUID): String? {
        val user = getPermissionUser(uuid) ?: return null
        return user.cachedData.metaData.prefix
    }

    override fun getSuffix(uuid: UUID): String? {
        val user = getPermissionUser(uuid) ?: return null
        return user.cachedData.metaData.suffix
    }

    /**
     * Reads only the user's direct inheritance nodes, not parents of those groups. Names the group
     * manager cannot resolve are skipped.
     */
    override fun getGroups(uuid: UUID): Set<Group> {
        val user = getPermissionUser(uuid) ?: return emptySet()
        return user.getNodes(NodeType.INHERITANCE)
            .filter { user.queryOptions.satisfies(it.contexts) }
            .mapNotNull { getGroup(it.groupName) }
            .toHashSet()
    }

    /**
     * Unlike getGroups, unresolved names are kept as raw node names rather than dropped.
     */
    override fun getGroupNames(uuid: UUID): List<String> {
        val user = getPermissionUser(uuid) ?: return emptyList()
        return user.getNodes(NodeType.INHERITANCE)
            .filter { user.queryOptions.satisfies(it.contexts) }
            .map { it.groupName }
            .map { getLuckPerms().groupManager.getGroup(it)?.friendlyName ?: it }
            .toList()
    }

    /**
     * Follows the group hierarchy using the user's own query options.
     */
    override fun getInheritedGroups(uuid: UUID): List<Group> {
        val user = getPermissionUser(uuid) ?: return emptyList()
        return user.getInheritedGroups(user.queryOptions).toList()
    }

    override fun getInheritedGroupNames(uuid: UUID): List<String> {
        val user = getPermissionUser(uuid) ?: return emptyList()
        return user.getInheritedGroups(user.queryOptions).map { it.friendlyName }.toList()
    }

    override fun getMetaValue(uuid: UUID, metaKey: String): String? {
        val user = getPermissionUser(uuid) ?: return null
        return user.cachedData.getMetaData(user.queryOptions).getMetaValue(metaKey)
    }

    /**
     * Checks direct inheritance nodes only, comparing the stored group name exactly.
     */
    fun isInGroup(user: User, groupName: String): Boolean {
        return user.getNodes(NodeType.INHERITANCE).filter { user.queryOptions.satisfies(it.contexts) }
            .any { it.groupName == groupName }
    }

    /**
     * The supplier is called once. The calculator is recorded only after registration returns, so
     * one that fails to register is not tracked.
     */
    fun registerContextCalculator(calculatorSupplier: Supplier<ContextCalculator<*>>) {
        val calculator = calculatorSupplier.get()
        networkManager.logger.info("Registering '${calculator::class.java.simpleName}' calculator.")
        getLuckPerms().contextManager.registerCalculator(calculator)
        registeredCalculators.add(calculator)
    }

    private fun getLuckPerms() = luckPerms ?: throw IllegalArgumentException("NetworkManager is not hooked into LuckPerms!")
}
