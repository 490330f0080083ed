/*
 * Selects the SASL mechanism; Plain checks its credentials when built, so a blank username or an
 * empty password throws IllegalArgumentException.
 */
package io.misazo.kirc.client.sasl

public sealed interface SaslConfig {
    public data class Plain(
        val username: String,
        val password: String
    ) : SaslConfig {
        init {
            require(username.isNotBlank()) { "SASL username must not be blank" }
            require(password.isNotEmpty()) { "SASL password must not be empty" }
        }
    }
}
