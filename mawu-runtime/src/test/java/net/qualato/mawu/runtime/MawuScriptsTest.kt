/*
 * Tests how the runtime names, finds and loads compiled scripts. compiledScripts mimics
 * compileLua's output: it compiles each source with LuaC under the id's chunk name, dumps it to
 * the id's resource path and writes an index file. It then returns a loader over the folder. The
 * tests cover MawuLayout's mapping between ids and paths, collecting ids from several index files,
 * and loading, binding and running scripts. They also check that globals or a given environment
 * receive the scripts' assignments.
 */
package net.qualato.mawu.runtime

import java.io.File
import java.net.URLClassLoader
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.compiler.DumpState
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.jse.JsePlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Compiles Lua sources by script id into [folder], laid out as MawuLayout says, and loads them. */
fun compiledScripts(folder: File, sources: Map<String, String>, index: String = sources.keys.joinToString("\n")): URLClassLoader {
    for ((id, source) in sources) {
        val target = File(folder, MawuLayout.resourcePath(id)).apply { parentFile.mkdirs() }
        val prototype = LuaC.instance.compile(source.byteInputStream(), MawuLayout.chunkName(id))
        // Dumped without stripping, so the scripts keep their line info.
        target.outputStream().use { DumpState.dump(prototype, it, false) }
    }
    // The index defaults to the ids joined by newlines with no trailing newline; a test can pass
    // any text instead.
    File(folder, MawuLayout.INDEX).apply { parentFile.mkdirs() }.writeText(index)
    return URLClassLoader(arrayOf(folder.toURI().toURL()))
}

class MawuScriptsTest {
    @TempDir
    lateinit var folder: File

    @Test
    fun `layout maps ids to resources and refuses ids that leave their folder`() {
        assertEquals("META-INF/mawu/scripts/commands/shop.luac", MawuLayout.resourcePath("commands/shop"))
        assertEquals("@commands/shop.lua", MawuLayout.chunkName("commands/shop"))
        // Backslashes become slashes and the lowercase .lua suffix is dropped.
        assertEquals("commands/shop", MawuLayout.idOf("commands\\shop.lua"))
        assertEquals("shop", MawuLayout.idOf("./shop.lua"))
        // Only a lowercase .lua suffix is stripped, so shop.LUA stays as it is.
        assertEquals("shop.LUA", MawuLayout.idOf("shop.LUA"))
        // Refused: empty ids, leading or trailing slashes, empty segments, and . or .. segments.
        for (id in listOf("", "/a", "a/", "a//b", "./a", "a/../b", "..")) {
            assertThrows(IllegalArgumentException::class.java) { MawuLayout.validate(id) }
        }
        // Only one leading ./ is removed, so ./shop is left, and it fails validation.
        assertThrows(IllegalArgumentException::class.java) { MawuLayout.idOf("././shop.lua") }
    }

    @Test
    fun `ids come from every index in first-seen order`() {
        // This index holds a blank line, a comment, a padded name and a repeated b, yet still
        // yields just b then a.
        val first = compiledScripts(File(folder, "one"), mapOf("b" to "", "a" to ""), "b\n\n# comment\n  a  \nb\n")
        val second = compiledScripts(File(folder, "two"), mapOf("c" to "", "a" to ""))
        // With a null parent only the two folders are searched; a from the second index is already
        // seen, so the order is b, a, c.
        val loader = URLClassLoader(first.urLs + second.urLs, null)
        assertEquals(listOf("b", "a", "c"), MawuScripts.ids(loader))
    }

    @Test
    fun `load finds compiled scripts and refuses missing or broken ones`() {
        val loader = compiledScripts(folder, mapOf("ok" to "return 1"))
        // Plain source text at a script's resource path is not a compiled chunk, so loading it
        // raises the format error.
        File(folder, MawuLayout.resourcePath("broken")).writeText("return 1")
        assertTrue(MawuScripts.contains("ok", loader))
        assertFalse(MawuScripts.contains("missing", loader))
        // bind returns the loaded chunk as a function, and calling it runs the script: return 1.
        assertEquals(1, MawuScripts.bind(JsePlatform.standardGlobals(), "ok", loader = loader).call().toint())
        assertEquals("missing", assertThrows(MawuScriptNotFoundException::class.java) { MawuScripts.load("missing", loader) }.id)
        assertThrows(MawuScriptFormatException::class.java) { MawuScripts.load("broken", loader) }
    }

    @Test
    fun `run passes arguments and results, and globals or another environment receive assignments`() {
        val loader = compiledScripts(folder, mapOf("sum" to "local a, b = ...\ntotal = a + b\nreturn a * b, 'done'"))
        val globals = JsePlatform.standardGlobals()
        // With a = 2 and b = 3, the script returns 6 and 'done' and sets the global total to 5.
        val results = MawuScripts.run(globals, "sum", LuaValue.varargsOf(LuaValue.valueOf(2), LuaValue.valueOf(3)), loader)
        assertEquals(6, results.arg1().toint())
        assertEquals("done", results.arg(2).tojstring())
        assertEquals(5, globals["total"].toint())

        val environment = LuaTable()
        // Given an environment table, the assignment lands there, as 1 + 1 = 2, rather than in the
        // globals.
        MawuScripts.bind(JsePlatform.standardGlobals(), "sum", environment, loader).call(LuaValue.valueOf(1), LuaValue.valueOf(1))
        assertEquals(2, environment["total"].toint())
    }
}
