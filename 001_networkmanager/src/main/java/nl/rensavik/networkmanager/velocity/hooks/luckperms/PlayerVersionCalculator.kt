/*
 * Gives each proxy player a LuckPerms "player-version" context named from their protocol number,
 * and offers every ProtocolVersion name under that key as a possible value.
 */
package nl.rensavik.networkmanager.velocity.hooks.luckperms

import com.velocitypowered.api.proxy.Player

import net.luckperms.api.context.ContextCalculator
import net.luckperms.api.context.ContextConsumer
import net.luckperms.api.context.ContextSet
import net.luckperms.api.context.ImmutableContextSet

import nl.rensavik.networkmanager.api.utils.ProtocolVersion

class PlayerVersionCalculator : ContextCalculator<Player> {
    private val playerVersionKey = "player-version"

    override fun calculate(target: Player, consumer: ContextConsumer) {
        // ProtocolVersion.getVersionName turns the raw protocol number into the value stored under
        // playerVersionKey.
        consumer.accept(playerVersionKey, ProtocolVersion.getVersionName(target.protocolVersion.protocol))
    }

    override fun estimatePotentialContexts(): ContextSet {
        val builder = ImmutableContextSet.builder()
        ProtocolVersion.entries.forEach { builder.add(playerVersionKey, it.versionName) }
        return builder.build()
    }
}
