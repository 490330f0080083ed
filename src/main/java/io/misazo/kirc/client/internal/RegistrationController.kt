package io.misazo.kirc.client.internal

import io.misazo.kirc.client.IrcClientConfig

/**
 * Handles IRC client registration:
 * sends optional PASS, NICK, and USER commands.
 *
 * @param config client configuration containing username, password, realname, etc.
 * @param sendRaw suspending function to send a raw IRC command to the server.
 */
class RegistrationController(
    private val config: IrcClientConfig,
    private val sendRaw: suspend (String) -> Unit
) {
    /**
     * Performs initial IRC registration sequence:
     * 1. Sends PASS (if password is provided)
     * 2. Sends NICK
     * 3. Sends USER
     *
     * @param nick the nickname to use for this registration attempt.
     */
    suspend fun performInitialRegistration(nick: String) {
        // Both a null and an empty password skip PASS entirely.
        if (!config.password.isNullOrEmpty()) {
            // IRC requires PASS before NICK and USER, so this order must hold.
            sendRaw("PASS ${config.password}")
        }
        sendRaw("NICK $nick")
        // The "0 *" fields fill the mode and unused USER parameters. The colon lets realname
        // contain spaces.
        sendRaw("USER ${config.username} 0 * :${config.realname}")
    }
}
