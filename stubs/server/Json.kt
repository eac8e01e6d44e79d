// Part of the stand-in for the chat server (which can't be had here): a tiny JSON reader and writer,
// since org.json under a plain JVM is only android-all's stub. Objects read as Map, arrays as List,
// numbers as Long or Double. Map entries whose value is null are not written.
package stubs.server

internal object Json {
    fun parse(text: String): Any? = Reader(text).run { val v = value(); skip(); if (i != s.length) fail(); v }

    fun write(value: Any?): String = StringBuilder().also { put(it, value) }.toString()

    private fun put(out: StringBuilder, v: Any?) {
        when (v) {
            null -> out.append("null")
            is String -> {
                out.append('"')
                for (ch in v) when {
                    ch == '"' || ch == '\\' -> out.append('\\').append(ch)
                    ch < ' ' -> out.append("\\u%04x".format(ch.code))
                    else -> out.append(ch)
                }
                out.append('"')
            }
            is Boolean, is Number -> out.append(v)
            is Map<*, *> -> {
                out.append('{')
                v.entries.filter { it.value != null }.forEachIndexed { n, e ->
                    if (n > 0) out.append(',')
                    put(out, e.key.toString()); out.append(':'); put(out, e.value)
                }
                out.append('}')
            }
            is Iterable<*> -> { out.append('['); v.forEachIndexed { n, e -> if (n > 0) out.append(','); put(out, e) }; out.append(']') }
            else -> put(out, v.toString())
        }
    }

    private class Reader(val s: String) {
        var i = 0
        fun fail(): Nothing = throw IllegalArgumentException("BAD_JSON")
        fun skip() { while (i < s.length && s[i] <= ' ') i++ }
        fun eat(ch: Char) { skip(); if (i >= s.length || s[i] != ch) fail(); i++ }
        fun value(): Any? {
            skip()
            if (i >= s.length) fail()
            return when (s[i]) {
                '{' -> {
                    i++; val map = LinkedHashMap<String, Any?>(); skip()
                    if (s[i] == '}') { i++; return map }
                    while (true) {
                        skip(); val key = string(); eat(':'); map[key] = value(); skip()
                        if (s[i++] == '}') return map else if (s[i - 1] != ',') fail()
                    }
                }
                '[' -> {
                    i++; val list = ArrayList<Any?>(); skip()
                    if (s[i] == ']') { i++; return list }
                    while (true) {
                        list += value(); skip()
                        if (s[i++] == ']') return list else if (s[i - 1] != ',') fail()
                    }
                }
                '"' -> string()
                else -> {
                    val start = i
                    while (i < s.length && s[i] !in ",:]} \t\r\n") i++
                    when (val word = s.substring(start, i)) {
                        "true" -> true
                        "false" -> false
                        "null" -> null
                        else -> word.toLongOrNull() ?: word.toDoubleOrNull() ?: fail()
                    }
                }
            }
        }
        fun string(): String {
            if (s[i++] != '"') fail()
            val out = StringBuilder()
            while (true) {
                val ch = s[i++]
                // An escape other than u, n, t, r, b or f gives the escaped character itself, so
                // \x reads as x, where standard JSON rejects it.
                when (ch) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = s[i++]) {
                        'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                        else -> out.append(e)
                    }
                    else -> out.append(ch)
                }
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()
internal fun Map<String, Any?>.str(key: String): String = this[key] as? String ?: ""
internal fun Map<String, Any?>.flag(key: String): Boolean = this[key] == true
internal fun Map<String, Any?>.num(key: String): Long? = (this[key] as? Number)?.toLong()
