/*
 * Checks IrcMessage parsing and rendering, Prefix parsing, the character and byte line buffers and
 * the IRCv3 tag helpers with literal wire strings. Parsing must give tags, prefix, params and
 * trailing as separate fields and render them back. Lines or fields that cannot be sent are
 * refused with exceptions.
 */
package io.misazo.kirc.irc

import io.misazo.kirc.irc.exception.LineTooLongException
import io.misazo.kirc.irc.tag.account
import io.misazo.kirc.irc.tag.messageId
import io.misazo.kirc.irc.tag.serverTime
import io.misazo.kirc.irc.tags.Ircv3Tags
import io.misazo.kirc.irc.tags.tagBoolean
import io.misazo.kirc.irc.tags.tagInstant
import io.misazo.kirc.irc.tags.tagString
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IrcMessageTest {
    @Test
    fun `a line parses into tags, prefix, params and trailing and renders back`() {
        // Tag values use IRCv3 escapes: \s is a space, \: a semicolon and \\ a backslash; a tag
        // with no = maps to null.
        val line = "@time=2024-01-02T03:04:05.678Z;msgid=a\\sb\\:c\\\\d;flag :nick!user@host PRIVMSG #k :hello :there"
        val msg = IrcMessage.parse("$line\r\n")
        assertEquals(mapOf("time" to "2024-01-02T03:04:05.678Z", "msgid" to "a b;c\\d", "flag" to null), msg.tags)
        assertEquals(Prefix.User("nick", "user", "host"), msg.prefix)
        assertEquals("PRIVMSG", msg.command)
        assertEquals(listOf("#k"), msg.params)
        assertEquals("hello :there", msg.trailing)
        assertEquals(line, msg.render())
    }

    @Test
    fun `params, empty trailing and numerics follow the wire rules`() {
        // Runs of spaces split like one, a bare : gives an empty trailing rather than null, and
        // 005 reads as the numeric 5.
        val msg = IrcMessage.parse(":irc.test  005  kirc A=1  B :")
        assertEquals(listOf("kirc", "A=1", "B"), msg.params)
        assertEquals("", msg.trailing)
        assertEquals(5, msg.numericCode)
        assertEquals(":irc.test 005 kirc A=1 B :", msg.render())
        assertNull(IrcMessage.parse("PRIVMSG #k").trailing)
        assertNull(IrcMessage.parse("0042 x").numericCode)
    }

    @Test
    fun `lines and fields that cannot be IRC are refused`() {
        // None of these has a command: empty, tags only, prefix only, and tags with prefix.
        listOf("", "@a=b", ":prefix.only", "@a=b :p").forEach { line ->
            assertThrows(IllegalStateException::class.java) { IrcMessage.parse(line) }
        }
        assertThrows(IllegalArgumentException::class.java) { IrcMessage.parse("PRIVMSG #k :a\rb") }
        // A param may not hold a space or start with a colon, and trailing may not hold CR or LF;
        // these are refused on construction.
        assertThrows(IllegalArgumentException::class.java) { IrcMessage(command = "PRIVMSG", params = listOf("a b")) }
        assertThrows(IllegalArgumentException::class.java) { IrcMessage(command = "PRIVMSG", params = listOf(":a")) }
        assertThrows(IllegalArgumentException::class.java) { IrcMessage(command = "PRIVMSG", trailing = "a\nb") }
    }

    @Test
    fun `prefixes are users, users without a user part, or servers`() {
        // irc.test and the IPv6 address read as servers while a bare nick reads as a user; with !
        // or @ the missing user or host part stays null.
        assertEquals(Prefix.User("n", null, "h"), Prefix.parse("n@h"))
        assertEquals(Prefix.User("n", "u", null), Prefix.parse("n!u"))
        assertEquals(Prefix.User("nick"), Prefix.parse("nick"))
        assertEquals(Prefix.Server("irc.test"), Prefix.parse("irc.test"))
        assertEquals(Prefix.Server("2001:db8::1"), Prefix.parse("2001:db8::1"))
        assertEquals("n!u@h", Prefix.parse("n!u@h").render())
    }

    @Test
    fun `text is split into lines at CRLF or LF and an over-long line is refused`() {
        val buffer = LineBuffer(maxLineLength = 8)
        assertEquals(emptyList<String>(), buffer.append("PING"))
        // With a limit of 8, PING is held until its CRLF arrives, a lone CR stays inside x\ry, two
        // LFs in a row give an empty line, and PO waits for a terminator.
        assertEquals(listOf("PING :a", "x\ry", ""), buffer.append(" :a\r\nx\ry\n\nPO"))
        assertEquals("PO", buffer.flush())
        assertNull(buffer.flush())
        // A 9-character line is refused, and so are 11 characters with no terminator yet.
        assertThrows(LineTooLongException::class.java) { buffer.append("123456789\n") }
        assertThrows(LineTooLongException::class.java) { buffer.append("12345678901") }
        buffer.clear()
        assertEquals(listOf("ok"), buffer.append("ok\n"))
    }

    @Test
    fun `bytes are split the same way, also when a terminator spans two reads`() {
        val buffer = ByteLineBuffer(maxLineLength = 8)
        fun feed(text: String) = text.toByteArray().let { bytes -> buffer.append(bytes, 0, bytes.size).map { String(it) } }
        // The trailing CR is held, as the LF completing it may come in the next read.
        assertEquals(emptyList<String>(), feed("PING :a\r"))
        assertEquals(listOf("PING :a", "", "x\ry", "été"), feed("\n\nx\ry\nété\n"))
        val chunk = "--AB\n--".toByteArray()
        // Offset 2 and length 3 feed only AB and its LF.
        assertEquals(listOf("AB"), buffer.append(chunk, 2, 3).map { String(it) })
        feed("tail")
        assertEquals("tail", buffer.flush()?.let(::String))
        assertThrows(LineTooLongException::class.java) { feed("123456789\n") }
        assertThrows(LineTooLongException::class.java) { feed("1234567890") }
        // No clear is called here, yet ok comes out alone, so bytes of a refused line are not
        // kept.
        assertEquals(listOf("ok"), feed("ok\n"))
    }

    @Test
    fun `tag helpers read typed values and give null for missing or malformed ones`() {
        val msg = IrcMessage.parse("@time=2024-01-02T03:04:05Z;account=alice;msgid=m1;bot;on=YES;off=0;bad=maybe;when=later PING")
        assertEquals(kotlin.time.Instant.parse("2024-01-02T03:04:05Z"), msg.serverTime)
        assertEquals("alice", msg.account)
        assertEquals("m1", msg.messageId)
        assertNull(IrcMessage.parse("PING").serverTime)

        val tags = msg.tags
        assertEquals("alice", tags.tagString("account"))
        // A tag with no value and YES read as true, 0 as false, and maybe or a missing tag as
        // null.
        assertEquals(listOf(true, true, false, null, null), listOf("bot", "on", "off", "bad", "missing").map { tags.tagBoolean(it) })
        assertEquals(Instant.parse("2024-01-02T03:04:05Z"), tags.tagInstant("time"))
        assertNull(tags.tagInstant("when"))
        assertNull(tags.tagInstant("missing"))
    }

    @Test
    fun `Ircv3Tags escapes and unescapes values and keeps flags`() {
        val tags = linkedMapOf("a" to "x y;z\\", "flag" to null, "e" to "")
        val raw = Ircv3Tags.render(tags)
        assertEquals("@a=x\\sy\\:z\\\\;flag;e=", raw)
        assertEquals(tags, Ircv3Tags.parse(raw!!.removePrefix("@")))
        // An unknown escape drops its backslash, an empty segment between ;; is skipped, and a
        // lone backslash at the end stays.
        assertEquals(mapOf("k" to "x", "t" to "\\"), Ircv3Tags.parse("k=\\x;;t=\\"))
        assertNull(Ircv3Tags.render(emptyMap()))
        assertTrue(Ircv3Tags.parse(" ").isEmpty())
    }
}
