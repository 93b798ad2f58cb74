/*
 * Handles the "tags" command (alias "tag"). With no arguments, a player holding the gui permission
 * gets the tags menu. With two or more arguments, the first word selects a subcommand: create,
 * delete, set a description, assign or clear a player's tag, show a tag's permission node, reload
 * tags, or open the menu at a given number. Each subcommand checks its own permission or the admin
 * permission first. Most then call a check method that sends a usage or error message and returns
 * false, so later cache lookups can assert non-null.
 */
package nl.rensavik.networkmanager.extensions.tags.commands

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TextUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.commands.NMBukkitCommand
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.extensions.tags.Tags
import nl.rensavik.networkmanager.spigot.models.player.NMPlayer

class TagsCommand(private val tags: Tags) : NMBukkitCommand(tags.networkManager, "tags", aliases = listOf("tag")) {
    /**
     * Each subcommand permission is this prefix plus the subcommand, e.g.
     * "networkmanager.tags.create"; onExecute also accepts "networkmanager.admin" in every branch.
     */
    private val basePermission = "networkmanager.tags"

    companion object {
        /**
         * True only when the whole text parses as an Int: "12" is true, while "1.5", "" and values
         * beyond Int range are false.
         */
        private fun isNumber(text: String): Boolean {
            return text.toIntOrNull() != null
        }
    }

    override fun onExecute(sender: Sender, args: Array<String>) {
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        val cachedTags = networkManager.cacheManager.cachedTags

        // Non-player senders get help instead, because opening the menu needs the sender's
        // sourcePlayer.
        if (args.isEmpty()) {
            if (sender is NMPlayer) {
                if (sender.anyPermission("$basePermission.gui", "networkmanager.admin")) {
                    val inventory = tags.tagsMenu.inventory
                    inventory.open(sender.sourcePlayer!!)
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            } else {
                sendHelp(sender)
            }
        } else if (args.size > 1) {
            if (args[0].equals("create", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.create", "networkmanager.admin")) {
                    if (checkTagCreate(args, sender)) {
                        // "create vip &6VIP" (three arguments) gives server "all"; a fourth
                        // argument names the server, and anything after it is ignored.
                        val server = if (args.size == 3) "all" else args[3]
                        // args[1] is the tag's name used for lookups, args[2] its displayed text;
                        // the description starts empty.
                        cachedTags.createTag(args[1], args[2], "", server)
                        Message.TAGS_CREATE_SUCCESS.send(sender, mapOf("tag" to args[2]))
                    }
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            } else if (args[0].equals("delete", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.delete", "networkmanager.admin")) {
                    if (checkTagDelete(args, sender)) {
                        // The assertion holds because checkTagDelete has just confirmed the name
                        // exists; deletion itself goes by the tag's id.
                        val tag = cachedTags.getTag(args[1])!!
                        cachedTags.deleteTag(tag.id)
                        Message.TAGS_DELETE_SUCCESS.send(sender, mapOf("tag" to args[1]))
                    }
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            } else if (args[0].equals("setdesc", ignoreCase = true) || args[0].equals("setdescription", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.setdescription", "networkmanager.admin")) {
                    if (checkTagSetDescription(args, sender)) {
                        // Joins every argument from index 2 with single spaces, and trim drops the
                        // trailing one: "setdesc vip Top donor" gives "Top donor", while "setdesc
                        // vip" gives an empty description.
                        val builder = StringBuilder()
                        for (i in 2 until args.size) {
                            builder.append(args[i]).append(" ")
                        }
                        val description = builder.toString().trim()
                        // "all" is checked before any tag name, so it always updates every cached
                        // tag, even if a tag is literally named "all".
                        if (args[1].equals("all", ignoreCase = true)) {
                            cachedTags.tags.values.forEach { tag -> cachedTags.setTagDescription(tag.name, description) }
                            Message.TAGS_SET_DESCRIPTION_SUCCESS.send(sender, mapOf("tag" to args[1], "description" to description))
                        } else {
                            cachedTags.setTagDescription(args[1], description)
                            Message.TAGS_SET_DESCRIPTION_SUCCESS.send(sender, mapOf("tag" to args[1], "description" to description))
                        }
                    }
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            } else if (args[0].equals("set", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.set", "networkmanager.admin")) {
                    if (checkSetPlayerTag(args, sender)) {
                        // args[1] is the player and args[2] the tag; both assertions depend on
                        // checkSetPlayerTag having found them.
                        val tag = cachedTags.getTag(args[2])!!
                        val player = cachedPlayers.getPlayer(args[1])!!
                        cachedTags.setPlayerTagId(player.uuid, tag.id)
                        Message.TAGS_SET_SUCCESS.send(sender, mapOf("tag" to tag.tag, "playername" to player.name, "displayname" to player.displayName))
                    }
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            } else if (args[0].equals("unset", ignoreCase = true) || args[0].equals("clear", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.unset", "networkmanager.admin")) {
                    if (checkUnsetPlayerTag(args, sender)) {
                        // checkUnsetPlayerTag already confirmed the player, so this return only
                        // covers a lookup that fails on the second read.
                        val player = cachedPlayers.getPlayer(args[1]) ?: return
                        // Storing tag id 0 is how the player's tag is cleared.
                        cachedTags.setPlayerTagId(player.uuid, 0)
                        Message.TAGS_UNSET_OTHER_SUCCESS.send(sender, mapOf("playername" to player.name, "displayname" to player.displayName))
                    }
                } else {
                    Message.NO_PERMISSION.send(sender)
                }
            } else if (args[0].equals("permission", ignoreCase = true) || args[0].equals("perm", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.permission", "networkmanager.admin")) {
                    // A numeric argument is looked up as an id, and anything toInt rejects is
                    // looked up as a name. "perm 5" means id 5 and "perm vip" the name vip, so a
                    // tag named "5" cannot be found by name here.
                    val tag = try {
                        cachedTags.getTag(args[1].toInt())
                    } catch (ex: NumberFormatException) {
                        cachedTags.getTag(args[1])
                    }

                    if (tag == null) {
                        Message.TAGS_INVALID.send(sender, mapOf("tag" to args[1]))
                        return
                    }
                    // The node is built from the tag's name, not its id, so renaming a tag changes
                    // its permission.
                    val permission = "networkmanager.tag." + tag.name
                    // The node is shown both as text and on hover.
                    sender.sendRichMessage("<hover:show_text:'$permission'>$permission</hover>")
                }
            } else if (args[0].equals("reload", ignoreCase = true)) {
                if (sender.anyPermission("$basePermission.reload", "networkmanager.admin")) {
                    // Only with three or more arguments does args[1] pick one tag. "reload vip"
                    // has two arguments and reloads every tag; no confirmation message is sent
                    // either way.
                    if (args.size > 2) {
                        val tag = try {
                            cachedTags.getTag(args[1].toInt())
                        } catch (ex: NumberFormatException) {
                            cachedTags.getTag(args[1])
                        }

                        if (tag == null) {
                            Message.TAGS_INVALID.send(sender, mapOf("tag" to args[1]))
                            return
                        }
                        cachedTags.reload(tag.id)
                    } else {
                        cachedTags.reload()
                    }

                }
            } else {
                // Reached only with two or more arguments, e.g. "tags 2 x"; the number is passed
                // to the menu's open call.
                if (isNumber(args[0])) {
                    if (sender is NMPlayer) {
                        if (sender.anyPermission("$basePermission.gui", "networkmanager.admin")) {
                            val inventory = tags.tagsMenu.inventory
                            inventory.open(sender.sourcePlayer!!, args[0].toInt())
                        } else {
                            Message.NO_PERMISSION.send(sender)
                        }
                    } else {
                        sendHelp(sender)
                    }

                } else {
                    sendHelp(sender)
                }
            }
        } else {
            sendHelp(sender)
        }
    }

    override fun onTabComplete(sender: Sender, args: Array<String>): List<String> {
        // Only the first argument is completed, and the when stops at the first match, so at most
        // one word is suggested. "s" yields only "setdesc" because it is tested before "set", and
        // an empty argument yields "create" if that permission is held. Unlike onExecute, the
        // admin permission is not consulted here.
        if (args.size == 1) {
            return when {
                "create".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.create") -> listOf("create")
                "delete".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.delete") -> listOf("delete")
                "setdesc".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.setdescription") -> listOf("setdesc")
                "set".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.set") -> listOf("set")
                "unset".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.unset") -> listOf("unset")
                "permission".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.permission") -> listOf("permission")
                "reload".startsWith(args[0], ignoreCase = true) && sender.hasPermission("$basePermission.reload") -> listOf("reload")
                else -> emptyList()
            }
        }
        return emptyList()
    }

    /**
     * Sends one usage line per subcommand message after a plain heading.
     */
    private fun sendHelp(sender: Sender) {
        sender.sendRichMessage("<gray>NetworkManager Tag System")
        Message.TAGS_CREATE.send(sender)
        Message.TAGS_DELETE.send(sender)
        Message.TAGS_SET_DESCRIPTION.send(sender)
        Message.TAGS_SET.send(sender)
        Message.TAGS_UNSET_OTHER.send(sender)
        Message.TAGS_PERMISSION_COMMAND.send(sender)
    }

    /**
     * Checks run in order: at least three arguments, a visible tag of at most 15 characters after
     * colour codes are stripped, and a name not already in use. The first failure sends its
     * message.
     */
    private fun checkTagCreate(args: Array<String>, sender: Sender): Boolean {
        val cachedTags = networkManager.cacheManager.cachedTags
        if (args.size < 3) {
            Message.TAGS_CREATE.send(sender)
            return false
        }
        val tagWithNoColor = TextUtils.stripColorCodeAndHex(args[2])
        // The length check runs on the stripped text, so colour codes do not count toward the
        // 15-character limit.
        if (tagWithNoColor.length > 15) {
            Message.TAGS_CREATE_TOOLONG.send(sender, mapOf("tag" to tagWithNoColor))
            return false
        }
        if (cachedTags.tagExists(args[1])) {
            Message.TAGS_EXISTS.send(sender, mapOf("tag" to args[1]))
            return false
        }
        return true
    }

    private fun checkTagDelete(args: Array<String>, sender: Sender): Boolean {
        val cachedTags = networkManager.cacheManager.cachedTags
        // Accepts two or three arguments; the third is never read.
        if (args.size < 2 || args.size > 3) {
            Message.TAGS_DELETE.send(sender)
            return false
        }
        if (!cachedTags.tagExists(args[1])) {
            Message.TAGS_INVALID.send(sender, mapOf("tag" to args[1]))
            return false
        }
        return true
    }

    private fun checkTagSetDescription(args: Array<String>, sender: Sender): Boolean {
        val cachedTags = networkManager.cacheManager.cachedTags
        if (args.size < 2) {
            Message.TAGS_SET_DESCRIPTION.send(sender)
            return false
        }
        // "all" passes even without a tag of that name because onExecute treats it as every tag.
        if (!cachedTags.tagExists(args[1]) && !args[1].equals("all", ignoreCase = true)) {
            Message.TAGS_INVALID.send(sender, mapOf("tag" to args[1]))
            return false
        }
        return true
    }

    private fun checkSetPlayerTag(args: Array<String>, sender: Sender): Boolean {
        val cachedTags = networkManager.cacheManager.cachedTags
        // Requires exactly three arguments: set, player, tag.
        if (args.size < 3 || args.size > 3) {
            Message.TAGS_SET.send(sender)
            return false
        }
        // getPlayerSafe returns an Optional. The TARGET_INVALID text is fetched in the sender's
        // language, has %playername% replaced with the typed name, and is parsed into rich text
        // before sending.
        if (!networkManager.cacheManager.cachedPlayers.getPlayerSafe(args[1]).isPresent) {
            sender.sendMessage(networkManager.getMessage(sender.language, Message.TARGET_INVALID).replace("%playername%", args[1]).parse())
            return false
        }
        if (!cachedTags.tagExists(args[2])) {
            Message.TAGS_INVALID.send(sender, mapOf("tag" to args[2]))
            return false
        }
        return true
    }

    private fun checkUnsetPlayerTag(args: Array<String>, sender: Sender): Boolean {
        // Accepts two or three arguments, but only the player name in args[1] is used.
        if (args.size < 2 || args.size > 3) {
            Message.TAGS_UNSET_OTHER.send(sender)
            return false
        }
        if (!networkManager.cacheManager.cachedPlayers.getPlayerSafe(args[1]).isPresent) {
            sender.sendMessage(networkManager.getMessage(sender.language, Message.TARGET_INVALID).replace("%playername%", args[1]).parse())
            return false
        }
        return true
    }
}
