/*
 * Holds a tag's id, name, tag text, editable description and server. The force check builds its
 * permission node from name alone, so any tags sharing a name also share one force node.
 */
package nl.rensavik.networkmanager.common.models.tags

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.tags.Tag

class NMTag(
    override val id: Int,
    override val name: String,
    override val tag: String,
    override var description: String,
    override val server: String
) : Tag {
    /**
     * A player holding networkmanager.tags.force.<name> always wears this tag on its server.
     */
    override fun hasForceTagPermission(player: Player): Boolean =
        player.hasPermission("networkmanager.tags.force.$name")

    override fun toString(): String = "NMTag(id=$id, name='$name', tag='$tag', description='$description', server='$server')"
}
