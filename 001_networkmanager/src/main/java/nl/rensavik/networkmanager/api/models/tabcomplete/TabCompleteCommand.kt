package nl.rensavik.networkmanager.api.models.tabcomplete

/**
 * A command offered in tab completion to players holding the permission; a null permission
 * offers it to everyone.
 */
class TabCompleteCommand(val command: String, val permission: String?)
