package nl.rensavik.networkmanager.common.commands

/**
 * Outcome of a permission sub-command. NO_MATCH means the sender had permission but the keyword
 * was another sub-command's; NO_PERMISSION means the sender was refused.
 */
enum class CommandResult {
    SUCCESS,
    NO_MATCH,
    NO_PERMISSION
}
