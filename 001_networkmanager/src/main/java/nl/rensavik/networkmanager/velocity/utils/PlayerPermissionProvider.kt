/*
 * Answers Velocity permission checks for one player from that player's PermissionPlayer. It acts
 * as both the provider and the function it creates. Each check posts a PermissionCheckEvent and
 * logs the result before the tri-state is converted to Velocity's type.
 */
package nl.rensavik.networkmanager.velocity.utils

import com.velocitypowered.api.permission.PermissionFunction
import com.velocitypowered.api.permission.PermissionProvider
import com.velocitypowered.api.permission.PermissionSubject
import com.velocitypowered.api.permission.Tristate
import com.velocitypowered.api.proxy.Player
import net.kyori.adventure.util.TriState
import nl.rensavik.networkmanager.api.event.events.PermissionCheckEvent
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer
import nl.rensavik.networkmanager.common.utils.PermissionLogger
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class PlayerPermissionProvider(private val plugin: NMVelocityPlugin, private val player: Player, private val permissionPlayer: PermissionPlayer) : PermissionProvider, PermissionFunction {
    private val permissionLogger: PermissionLogger = PermissionLogger(plugin)

    override fun createFunction(subject: PermissionSubject?): PermissionFunction {
        // Throws IllegalStateException when Velocity asks for a function for any subject other
        // than the player this provider was built for.
        check(subject === player) { "createFunction called with different argument" }
        return this
    }

    override fun getPermissionValue(permission: String): Tristate {
        val result = permissionPlayer.hasPermissionTriState(permission)
        // Both the event and the log line get the unconverted Adventure TriState, so NOT_SET is
        // reported there rather than UNDEFINED.
        plugin.eventBus.post(PermissionCheckEvent(player.uniqueId, permission, result))
        permissionLogger.log(player.username, permission, result)
        return convertTristate(result)
    }

    private fun convertTristate(triState: TriState): Tristate {
        return when (triState) {
            TriState.TRUE -> Tristate.TRUE
            TriState.FALSE -> Tristate.FALSE
            // NOT_SET maps to UNDEFINED, which lets Velocity fall back to its default for the
            // permission.
            TriState.NOT_SET -> Tristate.UNDEFINED
        }
    }
}
