package nl.rensavik.networkmanager.common.messaging.data

/**
 * Messaging self-test. A new test is sent to "all" with "ping!"; the "pong!" reply is addressed to
 * the server the test came from.
 */
class TestData(
    val sentFrom: String,
    val senderName: String,
    val sendTo: String = "all",
    val message: String = "ping!"
)
