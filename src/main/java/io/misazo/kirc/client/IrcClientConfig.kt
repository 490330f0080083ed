package io.misazo.kirc.client

import io.misazo.kirc.client.nick.NickCollisionPolicy
import io.misazo.kirc.client.nick.SuffixNickCollisionPolicy
import io.misazo.kirc.client.sasl.SaslConfig
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Settings for [IrcClient].
 */
data class IrcClientConfig(
    val nick: String,
    val username: String = nick,
    val realname: String = nick,
    val password: String? = null,
    /** Capabilities to REQ during CAP LS exchange. */
    val requestedCaps: Set<String> = emptySet(),
    /** SASL credentials, or null to skip SASL. When set, `sasl` must be in [requestedCaps]. */
    val sasl: SaslConfig? = null,
    /**
     * Idle period after which the connection is checked with a liveness `PING`.
     *
     * Must be positive.
     */
    val livenessTimeout: Duration = 120.seconds,
    /** Token sent with the liveness `PING`. Must be non-blank. */
    val livenessPingToken: String = "kirc",
    /**
     * Strategy to pick a replacement nick when the server rejects the
     * nick with `ERR_NICKNAMEINUSE` (433).
     */
    val nickCollisionPolicy: NickCollisionPolicy = SuffixNickCollisionPolicy,
    /**
     * Max number of nick-collision retries per registration. Must be >= 0.
     */
    val nickCollisionMaxAttempts: Int = 10,
) {
    /**
     * Runs on every construction, including copy(), so an IrcClientConfig breaking these rules
     * cannot exist; each failure throws IllegalArgumentException.
     */
    init {
        require(nick.isNotBlank()) { "nick must not be blank" }
        // username and realname default to nick, so they fail here only when given explicitly.
        require(username.isNotBlank()) { "username must not be blank" }
        require(realname.isNotBlank()) { "realname must not be blank" }
        // The check is one-way: "sasl" may be requested without credentials.
        if (sasl != null) {
            require("sasl" in requestedCaps) {
                "sasl is configured but requestedCaps does not contain \"sasl\""
            }
        }
        // Zero and negative durations are rejected.
        require(livenessTimeout.isPositive()) { "livenessTimeout must be positive" }
        require(livenessPingToken.isNotBlank()) { "livenessPingToken must not be blank" }
        // Zero is accepted.
        require(nickCollisionMaxAttempts >= 0) { "nickCollisionMaxAttempts must be >= 0" }
    }
}
