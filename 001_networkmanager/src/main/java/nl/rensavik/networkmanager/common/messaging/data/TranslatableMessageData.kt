package nl.rensavik.networkmanager.common.messaging.data

/**
 * A staff notification named by its message key, so each receiver can send it in their own
 * language. fromProxy tells which side sent it; server is a server name or "all". An empty
 * permission list means the default staff permissions.
 */
class TranslatableMessageData(
    val translatableMessageKey: String,
    val server: String,
    val permissions: List<String>,
    val replacements: MutableMap<String, Any>,
    val fromProxy: Boolean
)
