/*
 * Replacement for the klaxon pieces that Parser.kt drives (klaxon 5.x is served, but without
 * these in the form Parser.kt calls): tokens, the lexer, the parse state and the JSON containers.
 */
package com.beust.klaxon

import java.io.Reader

enum class Type { VALUE, LEFT_BRACE, RIGHT_BRACE, LEFT_BRACKET, RIGHT_BRACKET, COMMA, COLON, EOF }

enum class Status { INIT, IN_FINISHED_VALUE, IN_OBJECT, IN_ARRAY, PASSED_PAIR_KEY, FINISHED }

data class Token(val tokenType: Type, val value: Any? = null)

data class JsonObject(val map: MutableMap<String, Any?>) : MutableMap<String, Any?> by map {
    operator fun plus(pair: Pair<String, Any?>): JsonObject = JsonObject((map + pair).toMutableMap())

    companion object {
        fun empty() = JsonObject(mutableMapOf())
    }
}

data class JsonArray(val value: MutableList<Any?> = mutableListOf()) : MutableList<Any?> by value {
    operator fun plus(element: Any?): JsonArray = JsonArray((value + listOf(element)).toMutableList())
}

/** The parse state: where the parser is, what it has built and the containers it is inside. */
data class World(
        val status: Status,
        val result: Any? = null,
        val localKey: String? = null,
        val stackedContexts: List<Any> = emptyList(),
        val stackedLocalKeys: List<String?> = emptyList()) {
    lateinit var token: Token
}

class StateMachine {
    private val map = HashMap<Pair<Status, Type>, (World) -> World>()

    fun put(status: Status, tokenType: Type, processor: (World) -> World) {
        map[status to tokenType] = processor
    }

    fun next(world: World, token: Token): World {
        // A state and token pair with no processor throws a plain RuntimeException in this stub,
        // unlike klaxon, which throws its KlaxonException.
        val processor = map[world.status to token.tokenType]
                ?: throw RuntimeException("Unexpected token ${token.tokenType} in state ${world.status}")
        world.token = token
        return processor(world)
    }
}

class Lexer(private val reader: Reader) {
    private var next = reader.read()

    private fun take(): Char = next.toChar().also { next = reader.read() }

    fun nextToken(): Token {
        while (next != -1 && next.toChar().isWhitespace()) take()
        if (next == -1) return Token(Type.EOF)
        return when (val c = take()) {
            '{' -> Token(Type.LEFT_BRACE)
            '}' -> Token(Type.RIGHT_BRACE)
            '[' -> Token(Type.LEFT_BRACKET)
            ']' -> Token(Type.RIGHT_BRACKET)
            ',' -> Token(Type.COMMA)
            ':' -> Token(Type.COLON)
            '"' -> Token(Type.VALUE, string())
            else -> Token(Type.VALUE, literal(c))
        }
    }

    private fun string(): String {
        val sb = StringBuilder()
        while (true) {
            if (next == -1) throw RuntimeException("Unterminated string")
            val c = take()
            if (c == '"') return sb.toString()
            if (c != '\\') {
                sb.append(c)
                continue
            }
            when (val e = take()) {
                'n' -> sb.append('\n')
                't' -> sb.append('\t')
                'r' -> sb.append('\r')
                'b' -> sb.append('\b')
                'f' -> sb.append('\u000C')
                'u' -> sb.append(String(CharArray(4) { take() }).toInt(16).toChar())
                else -> sb.append(e)
            }
        }
    }

    private fun literal(first: Char): Any? {
        val sb = StringBuilder().append(first)
        while (next != -1 && (next.toChar().isLetterOrDigit() || next.toChar() in "+-.")) sb.append(take())
        val text = sb.toString()
        return when {
            text == "true" -> true
            text == "false" -> false
            text == "null" -> null
            text.any { it in ".eE" } -> text.toDouble()
            else -> text.toIntOrNull() ?: text.toLong()
        }
    }
}
