/*
 * Wraps the server's RPL_ISUPPORT tokens in a read-only lookup and derives typed views from them.
 * Each typed getter goes through value and parses the raw string again on every access.
 * Unparseable PREFIX or NICKLEN values yield null rather than throwing.
 */
package io.misazo.kirc.client.isupport

/**
 * Immutable view of the server's 005 RPL_ISUPPORT capabilities.
 */
class ISupport internal constructor(
    private val map: Map<String, String?>,
) {
    /**
     * The requested key is uppercased, so entries are found only if the map stores uppercase keys;
     * has separates a key present without a value from an absent one.
     */
    fun value(key: String): String? = map[key.uppercase()]
    fun has(key: String): Boolean = map.containsKey(key.uppercase())

    /**
     * Returns a copy, so callers cannot change the backing map.
     */
    fun entries(): Map<String, String?> = map.toMap()

    // ---- Common typed helpers ----

    val chanTypes: String?
        get() = value("CHANTYPES")

    /**
     * ChanModes.parse never returns null, so this is null only when CHANMODES is absent.
     */
    val chanModes: ChanModes?
        get() = value("CHANMODES")?.let { ChanModes.parse(it) }

    val caseMapping: String?
        get() = value("CASEMAPPING")

    val charset: String?
        get() = value("CHARSET")

    val nickLen: Int?
        get() = value("NICKLEN")?.toIntOrNull()

    /**
     * PREFIX example: (ov)@+
     * - modes: ov
     * - prefixes: @+
     */
    val prefix: PrefixInfo?
        get() = value("PREFIX")?.let { PrefixInfo.parse(it) }

    data class PrefixInfo(
        val modes: String,
        val prefixes: String,
    ) {
        init {
            require(modes.length == prefixes.length) { "PREFIX modes and prefixes must have same length" }
        }

        /**
         * Relies on modes and prefixes being index-aligned, e.g. for (ov)@+, 'v' sits at index 1
         * and maps to '+'.
         */
        fun prefixForMode(mode: Char): Char? {
            val idx = modes.indexOf(mode)
            return if (idx >= 0) prefixes[idx] else null
        }

        fun modeForPrefix(prefix: Char): Char? {
            val idx = prefixes.indexOf(prefix)
            return if (idx >= 0) modes[idx] else null
        }

        companion object {
            /**
             * Lengths are checked here so malformed input returns null instead of hitting the
             * require in init; "(ov)@+" splits at close=3 into "ov" and "@+".
             */
            fun parse(raw: String): PrefixInfo? {
                // Format: (modes)prefixes
                if (!raw.startsWith("(")) return null
                val close = raw.indexOf(')')
                if (close < 0) return null
                val modes = raw.substring(1, close)
                val prefixes = raw.substring(close + 1)
                if (modes.isEmpty() || prefixes.isEmpty()) return null
                if (modes.length != prefixes.length) return null
                return PrefixInfo(modes, prefixes)
            }
        }
    }

    data class ChanModes(
        val listModes: Set<Char>,
        val alwaysParamModes: Set<Char>,
        val paramOnSetModes: Set<Char>,
        val neverParamModes: Set<Char>,
    ) {
        companion object {
            fun parse(raw: String): ChanModes {
                // CHANMODES=A,B,C,D
                val parts = raw.split(',')
                // Missing groups become empty sets and groups past the fourth are ignored, so
                // "b,k" leaves the last two sets empty.
                fun set(i: Int): Set<Char> = parts.getOrNull(i)?.toSet() ?: emptySet()
                return ChanModes(
                    listModes = set(0),
                    alwaysParamModes = set(1),
                    paramOnSetModes = set(2),
                    neverParamModes = set(3),
                )
            }
        }
    }
}
