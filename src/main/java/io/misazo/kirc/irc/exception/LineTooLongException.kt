/*
 * Unchecked exception reporting an IRC line's actual length against the allowed maximum.
 */
package io.misazo.kirc.irc.exception

class LineTooLongException(
    actualLength: Int,
    maxLength: Int
) : RuntimeException("IRC line too long: $actualLength > $maxLength")
