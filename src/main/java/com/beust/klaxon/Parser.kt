/*
 * Turns JSON text from a string builder, file, stream or reader into a JsonObject, a JsonArray or
 * a bare token value. It feeds Lexer tokens one at a time through a StateMachine keyed by status
 * and token type. Each transition returns a World copy holding the status, the container being
 * built, the pending key, and stacks of enclosing containers and their keys. Opening a nested
 * container pushes onto those stacks, and getNextStatusAfterFinishedValue pops them when it
 * closes.
 */
package com.beust.klaxon

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import java.nio.charset.Charset

class Parser {
    /**
     * Show debugging output when true.
     */
    var verbose = false
        private set

    /**
     * Prints only while verbose is true, and only Parser itself can set it because the setter is
     * private.
     */
    fun log(s: String) {
        if (verbose) {
            println("[Parser2] $s")
        }
    }

    /**
     * use closes the StringReader whether parsing returns or throws.
     */
    fun parse(rawValue: StringBuilder): Any? = StringReader(rawValue.toString()).use { parse(it) }

    fun parse(fileName: String): Any? = FileInputStream(File(fileName)).use { parse(it) }

    /**
     * Bytes are decoded with the given charset, UTF-8 by default; this overload leaves closing the
     * stream to the caller.
     */
    fun parse(inputStream: InputStream, charset: Charset = Charsets.UTF_8): Any? {
        val reader = InputStreamReader(inputStream, charset)
        return parse(reader)
    }
    /**
     * Builds a fresh transition table on every call. Trace for {"a":[1]}: { gives IN_OBJECT with
     * {}; "a" gives PASSED_PAIR_KEY with key "a"; the colon changes nothing; [ pushes {} and "a"
     * and starts []; 1 gives [1]; ] pops, giving IN_OBJECT with {"a":[1]}; } with empty stacks
     * gives IN_FINISHED_VALUE; EOF gives FINISHED.
     */
    fun parse(reader: Reader): Any? {
        val stateMachine = StateMachine()
        // A bare scalar at the top level becomes the result at once and is expected to be followed
        // by EOF.
        stateMachine.put(Status.INIT, Type.VALUE) {
            world -> world.copy(status = Status.IN_FINISHED_VALUE, result = world.token.value)
        }
        stateMachine.put(Status.INIT, Type.LEFT_BRACE) { world ->
            world.copy(status = Status.IN_OBJECT, result = JsonObject.empty())
        }
        stateMachine.put(Status.INIT, Type.LEFT_BRACKET) {
            world -> world.copy(status = Status.IN_ARRAY, result = JsonArray())
        }
        stateMachine.put(Status.IN_FINISHED_VALUE, Type.EOF) {
            world -> world.copy(status = Status.FINISHED)
        }
        // Commas change nothing; the status alone decides whether the next token is read as a key
        // or a value.
        stateMachine.put(Status.IN_OBJECT, Type.COMMA) {
            world -> world
        }
        stateMachine.put(Status.IN_OBJECT, Type.VALUE) {
            // The token's value is stored as text, whatever kind of value the lexer produced.
            world -> world.copy(status = Status.PASSED_PAIR_KEY, localKey = world.token.value.toString())
        }
        stateMachine.put(Status.IN_OBJECT, Type.RIGHT_BRACE) {
            world -> getNextStatusAfterFinishedValue(world)
        }
        stateMachine.put(Status.PASSED_PAIR_KEY, Type.COLON) {
            world -> world
        }
        stateMachine.put(Status.PASSED_PAIR_KEY, Type.VALUE) {
            world -> world.copy(status = Status.IN_OBJECT, result = (world.result as JsonObject) +
                (world.localKey as String to world.token.value)
            )
        }
        // The enclosing object and its pending key go onto the heads of the stacks, so the nested
        // container can later be stored under that key.
        stateMachine.put(Status.PASSED_PAIR_KEY, Type.LEFT_BRACKET) { world ->
            world.copy(
                status = Status.IN_ARRAY,
                stackedContexts = listOf(world.result!!) + world.stackedContexts,
                stackedLocalKeys = listOf(world.localKey!!) + world.stackedLocalKeys,
                result = JsonArray(),
                localKey = null)
        }
        stateMachine.put(Status.PASSED_PAIR_KEY, Type.LEFT_BRACE) { world ->
            world.copy(
                status = Status.IN_OBJECT,
                stackedContexts = listOf(world.result!!) + world.stackedContexts,
                stackedLocalKeys = listOf(world.localKey!!) + world.stackedLocalKeys,
                result = JsonObject(mutableMapOf()),
                localKey = null)
        }
        stateMachine.put(Status.IN_ARRAY, Type.COMMA) { world ->
            world
        }
        stateMachine.put(Status.IN_ARRAY, Type.VALUE) { world ->
            world.copy(result = (world.result as JsonArray).plus(world.token.value))
        }
        stateMachine.put(Status.IN_ARRAY, Type.RIGHT_BRACKET) { world ->
            getNextStatusAfterFinishedValue(world)
        }
        // An array has no key, so null is pushed to keep both stacks the same length.
        stateMachine.put(Status.IN_ARRAY, Type.LEFT_BRACE) { world ->
            world.copy(
                status = Status.IN_OBJECT,
                stackedContexts = listOf(world.result!!) + world.stackedContexts,
                stackedLocalKeys = listOf(world.localKey) + world.stackedLocalKeys,
                result = JsonObject(mutableMapOf()),
                localKey = null)
        }
        stateMachine.put(Status.IN_ARRAY, Type.LEFT_BRACKET) { world ->
            world.copy(
                status = Status.IN_ARRAY,
                stackedContexts = listOf(world.result!!) + world.stackedContexts,
                stackedLocalKeys = listOf(world.localKey) + world.stackedLocalKeys,
                result = JsonArray(),
                localKey = null)
        }

        val lexer = Lexer(reader)

        var world = World(status = Status.INIT)
        while (true) {
            val token = lexer.nextToken()
            log("Token: $token")

            // The EOF token goes through the state machine before the loop stops, so
            // IN_FINISHED_VALUE can still become FINISHED.
            world = stateMachine.next(world, token)

            if (token.tokenType == Type.EOF) break
        }
        // Returns whatever result the world holds when EOF arrives, whatever status it ended in.
        return world.result
    }

    /**
     * A finished object or array goes into the container it was inside, under its pending key,
     * and parsing goes on there; at the top it is the finished value.
     */
    private fun getNextStatusAfterFinishedValue(world: World): World {
        // Empty stacks mean the closed container was the outermost one.
        if (world.stackedContexts.isEmpty()) return world.copy(status = Status.IN_FINISHED_VALUE)
        val parent = world.stackedContexts.first()
        val popped = world.copy(stackedContexts = world.stackedContexts.drop(1),
                stackedLocalKeys = world.stackedLocalKeys.drop(1), localKey = null)
        return if (parent is JsonObject) {
            // The parent's key was pushed alongside it, so it is the head of the old
            // stackedLocalKeys, read from world and not from popped.
            popped.copy(status = Status.IN_OBJECT, result = parent + (world.stackedLocalKeys.first()!! to world.result))
        } else {
            popped.copy(status = Status.IN_ARRAY, result = (parent as JsonArray) + world.result)
        }
    }
}
