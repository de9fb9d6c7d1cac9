/*
 * Tests MawuLane on scripts compiled by compiledScripts into the temporary folder and run with
 * fresh standard globals. Each test first runs the script, because the globals and the returned
 * table it creates are what later calls, lookups and proxies use. The tests cover calls by dotted
 * path and by method with self, binding a returned table to a Java interface, values, classes and
 * functions exposed to scripts, and reaching Java classes by name. Calling an unresolved name or
 * passing a value of the wrong kind must fail.
 */
package net.qualato.mawu.bridge

import java.io.File
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform
import net.qualato.mawu.runtime.MawuException
import net.qualato.mawu.runtime.compiledScripts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Bound to a Lua table in the module test: polite has a Kotlin default body and missing has
 * neither a body nor a Lua function.
 */
interface Greeter {
    fun greet(name: String): String
    fun count(): Int
    fun touch()
    fun polite(): String = "default"
    fun missing(): Int
}

class MawuLaneTest {
    @TempDir
    lateinit var folder: File

    /**
     * exposeClasspath decides whether the java, javax and import globals are set up for the
     * script.
     */
    private fun lane(source: String, exposeClasspath: Boolean = true): MawuLane =
        MawuLane(JsePlatform.standardGlobals(), compiledScripts(folder, mapOf("script" to source)), exposeClasspath)

    @Test
    fun `calls reach functions by path and methods with their table as self`() {
        val lane = lane(
            """
            a = { b = { c = function(x) return x * 2 end } }
            counter = { n = 1 }
            function counter:add(k) self.n = self.n + k return self.n end
            return "ran"
            """,
        )
        // Running the script defines the globals a and counter that the calls below look up, so it
        // must come first.
        assertEquals("ran", lane.run("script").tojstring())
        assertTrue(lane["a.b.c"].isfunction())
        // The dotted path walks nested tables to the function: 21 * 2 = 42.
        assertEquals(42, lane.call("a.b.c", 21))
        assertEquals(10, lane.callFunction(lane["a.b.c"], 5))
        // callMethod passes the counter table as self, so n goes from 1 to 1 + 4 = 5.
        assertEquals(5, lane.callMethod(lane["counter"], "add", 4))
        // counter is a table and counter.n is a number, so neither can be called and both raise
        // MawuException.
        assertThrows(MawuException::class.java) { lane.call("counter") }
        assertThrows(MawuException::class.java) { lane.callMethod(lane["counter"], "n") }
    }

    @Test
    fun `a module binds a table to an interface`() {
        val lane = lane(
            """
            return {
              greet = function(name) return "hi " .. name end,
              count = function() return 3 end,
              touch = function() touched = true end,
            }
            """,
        )
        // module runs the script and proxies the table it returns as a Greeter.
        val greeter = lane.module("script", Greeter::class.java)
        assertEquals("hi mawu", greeter.greet("mawu"))
        assertEquals(3, greeter.count())
        greeter.touch()
        assertTrue(lane["touched"].toboolean())
        // The table has no polite, so the interface default answers; missing has no default
        // either, so calling it raises MawuException.
        assertEquals("default", greeter.polite())
        assertThrows(MawuException::class.java) { greeter.missing() }
        // Object methods are answered by the proxy itself: a fixed description, identity equality
        // and the identity hash code.
        assertEquals("lua proxy of ${Greeter::class.java.name}", greeter.toString())
        assertEquals(greeter, greeter)
        // A proxy over a second run's table is a different object, so it is not equal.
        assertNotEquals(greeter, lane.proxy(Greeter::class.java, lane.run("script")))
        assertEquals(System.identityHashCode(greeter), greeter.hashCode())
        // Only a table can be proxied; a number is refused.
        assertThrows(MawuException::class.java) { lane.proxy(Greeter::class.java, LuaValue.valueOf(1)) }
    }

    @Test
    fun `exposed values, classes and functions reach scripts`() {
        // Traced: Builder("x").append(3) gives "x3", twice(4) gives 8, join gives "a-b", and the
        // exposed function prints as "function: util.join".
        val lane = lane("return Builder.new(prefix):append(limit):toString() .. twice(4) .. util.join('a', 'b') .. tostring(util.join)")
            .expose(mapOf("prefix" to "x", "limit" to 3))
            .exposeClass("Builder", StringBuilder::class.java)
            .exposeFunction("twice") { (it[0] as Int) * 2 }
            .exposeFunctions("util", mapOf("join" to MawuFunction { it.joinToString("-") }))
        assertEquals("x38a-bfunction: util.join", lane.run("script").tojstring())
    }

    @Test
    fun `scripts reach Java classes and packages by name`() {
        val lane = lane(
            """
            local list = java.util.ArrayList.new()
            list:add(1)
            local entry = java.util.AbstractMap.SimpleEntry.new("k", "v")
            function unknown() return java.util.Lisst() end
            function missing() return import("no.Such") end
            return list:size() .. entry:getKey() .. tostring(java.util.Lisst) .. import("java.lang.Math"):max(1, 2)
            """,
        )
        // java.util.Lisst resolves to a package value, which only fails when called, and
        // import("java.lang.Math"):max(1, 2) gives 2.
        assertEquals("1kjava package: java.util.Lisst2", lane.run("script").tojstring())
        assertTrue(assertThrows(LuaError::class.java) { lane.call("unknown") }.message!!.contains("'java.util.Lisst' is a package, not a class"))
        assertTrue(assertThrows(LuaError::class.java) { lane.call("missing") }.message!!.contains("no class named 'no.Such'"))

        val closed = lane("return 1", exposeClasspath = false)
        // With the classpath closed, java, javax and import are all nil.
        assertTrue(listOf("java", "javax", "import").all { closed[it].isnil() })
    }
}
