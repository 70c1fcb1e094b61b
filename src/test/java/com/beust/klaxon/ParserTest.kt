/*
 * Checks that the JSON Parser turns nested objects and arrays into JsonObject and JsonArray values
 * equal to ones built by hand, from a StringBuilder, a file path or a byte stream.
 */
package com.beust.klaxon

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class ParserTest {
    private val text = """{"a":[1,"x",{"b":true}],"c":null}"""
    private val expected = JsonObject(mutableMapOf("a" to JsonArray(mutableListOf(1, "x", JsonObject(mutableMapOf("b" to true)))), "c" to null))

    @Test
    fun parsesNestedObjectsAndArraysFromABuilderAndAFile() {
        assertEquals(expected, Parser().parse(StringBuilder(text)))
        val file = File.createTempFile("parser", ".json").apply { writeText(text); deleteOnExit() }
        assertEquals(expected, Parser().parse(file.path))
        // Covers an array inside an array and an empty object; 2.5 parses as a Double.
        assertEquals(JsonArray(mutableListOf(JsonArray(mutableListOf(2.5)), JsonObject(mutableMapOf()))), Parser().parse(StringBuilder("[[2.5],{}]")))
    }

    @Test
    fun parsesABareValueToItself() {
        // A bare top-level number parses to the Int 42 and is not wrapped in a container.
        assertEquals(42, Parser().parse(StringBuilder("42")))
        assertEquals("é\n", Parser().parse("\"\\u00e9\\n\"".byteInputStream()))
    }
}
