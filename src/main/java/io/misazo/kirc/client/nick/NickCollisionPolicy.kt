package io.misazo.kirc.client.nick

/**
 * Policy for generating an alternative nick when a NICK command indicates a collision.
 */
public fun interface NickCollisionPolicy {
    /**
     * Produce the nick to try on [attempt] starting from 0.
     */
    public fun nextNick(baseNick: String, attempt: Int): String
}
