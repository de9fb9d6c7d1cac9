/*
 * Tests the compileLua task without a Gradle build by making a project with ProjectBuilder,
 * applying java and the plugin, and calling task.compile directly. Each test writes Lua sources
 * into the temporary project folder and then compiles them. It reads the output back through a
 * URLClassLoader over the task's destination directory, so MawuScripts loads and runs the scripts
 * the way a shipping program would. The same task and extension serve a whole test, so a setting
 * changed between two compiles shapes only the later one. Expected failures are caught as
 * GradleException, and their messages are searched for file path, line and reason.
 */
package net.qualato.mawu.gradle

import java.io.File
import java.net.URLClassLoader
import org.luaj.vm2.lib.jse.JsePlatform
import net.qualato.mawu.runtime.MawuLayout
import net.qualato.mawu.runtime.MawuScripts
import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.file.FileType
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.work.ChangeType
import org.gradle.work.FileChange
import org.gradle.work.InputChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** What Gradle's executor hands the task: a full run, or the given changes of an incremental one. */
private class Changes(private val changes: List<FileChange>?) : InputChanges {
    /**
     * A null list means a full run; any list, even an empty one, marks the run as incremental.
     */
    override fun isIncremental(): Boolean = changes != null
    /**
     * On a full run orEmpty yields no changes, matching what a task sees when it is not
     * incremental.
     */
    override fun getFileChanges(parameter: FileCollection): Iterable<FileChange> = changes.orEmpty()
    override fun getFileChanges(parameter: Provider<out FileSystemLocation>): Iterable<FileChange> = changes.orEmpty()
}

class MawuCompileTest {
    @TempDir
    lateinit var folder: File
    /**
     * Set freshly by apply before each test, so settings never leak between tests.
     */
    private lateinit var extension: MawuExtension
    private lateinit var task: MawuCompile

    @BeforeEach
    fun apply() {
        val project = ProjectBuilder.builder().withProjectDir(folder).build()
        project.pluginManager.apply("java")
        project.pluginManager.apply("net.qualato.mawu")
        extension = project.extensions.getByType(MawuExtension::class.java)
        // Nothing here resolves the runtime from a repository.
        extension.addRuntimeDependency.set(false)
        task = project.tasks.getByName("compileLua") as MawuCompile
    }

    /**
     * Writes the text under root inside the project folder, creating parent folders, and returns
     * the file so a test can later edit or delete it.
     */
    private fun source(path: String, text: String, root: String = "src/main/lua"): File =
        File(folder, "$root/$path").apply { parentFile.mkdirs(); writeText(text) }

    private fun output(): File = task.destinationDirectory.get().asFile

    /**
     * The loader is closed once use returns, so use should return plain values such as strings,
     * not objects that still need it.
     */
    private fun <T> compiled(use: (ClassLoader) -> T): T = URLClassLoader(arrayOf(output().toURI().toURL())).use(use)

    /**
     * Runs with fresh standard globals and keeps only the first result as a string, so "return 'a'
     * .. 1" gives "a1".
     */
    private fun run(id: String): String =
        compiled { MawuScripts.run(JsePlatform.standardGlobals(), id, loader = it).arg1().tojstring() }

    /**
     * The index lists one script id per line, each followed by a newline.
     */
    private fun index(): String = File(output(), MawuLayout.INDEX).readText()

    /**
     * Runs a full compile that must throw and hands back its message for the test to search.
     */
    private fun failure(): String = assertThrows(GradleException::class.java) { task.compile(Changes(null)) }.message!!

    @Test
    fun `a full run writes scripts the runtime runs, and their index`() {
        source("b.lua", "return 'b'")
        source("util/a.lua", "return 'a' .. 1")
        task.compile(Changes(null))
        // An id is the path relative to the Lua root without ".lua", keeping subfolders with a
        // slash, as util/a.lua becomes util/a.
        assertEquals("b\nutil/a\n", index())
        assertEquals("a1", run("util/a"))
        // By default the compiled prototype keeps its line info.
        assertFalse(compiled { MawuScripts.load("b", it).lineinfo!!.isEmpty() })

        // Recompiling with the same task after turning stripDebugInfo on must leave the line info
        // empty.
        extension.stripDebugInfo.set(true)
        task.compile(Changes(null))
        assertTrue(compiled { MawuScripts.load("b", it).lineinfo!!.isEmpty() })
    }

    @Test
    fun `another root compiles too, and syntax errors or clashing paths fail`() {
        val project = task.project
        // Adds a second Lua folder to the main source set; its scripts compile into the same
        // output as src/main/lua.
        project.extensions.getByType(SourceSetContainer::class.java).getByName("main").lua { srcDir("extra") }
        source("extra.lua", "return 'extra'", root = "extra")
        task.compile(Changes(null))
        assertEquals("extra", run("extra"))

        val broken = source("broken.lua", "local x =\nreturn +")
        assertTrue(failure().contains("${broken.path}:2:"))
        broken.delete()
        // With broken.lua gone, the remaining failure is that both roots now hold extra.lua, which
        // maps to one id.
        source("extra.lua", "return 'main'")
        assertTrue(failure().contains("Two Lua sources compile to the same script id 'extra'"))
    }

    @Test
    fun `an incremental run deletes removed scripts, recompiles changed ones and indexes all`() {
        val changed = source("a.lua", "return 1")
        val removed = source("b.lua", "return 2")
        source("c.lua", "return 3")
        task.compile(Changes(null))

        changed.writeText("return 10")
        removed.delete()
        // Only a.lua and b.lua are reported; c.lua is untouched and must keep its compiled script
        // and its place in the index.
        task.compile(Changes(listOf(change(changed, "a.lua", ChangeType.MODIFIED), change(removed, "b.lua", ChangeType.REMOVED))))
        assertEquals("10", run("a"))
        assertFalse(File(output(), MawuLayout.resourcePath("b")).exists())
        assertEquals("3", run("c"))
        // The index covers every remaining script, not just the ones that changed in this run.
        assertEquals("a\nc\n", index())
    }

    private fun change(file: File, path: String, type: ChangeType) = object : FileChange {
        override fun getFile(): File = file
        override fun getChangeType(): ChangeType = type
        override fun getFileType(): FileType = FileType.FILE
        override fun getNormalizedPath(): String = path
    }

    @Test
    fun `undefined globals fail, warn or pass as set, and what is known or assigned counts as defined`() {
        source("read.lua", "print(assigned)\nreturn missing, known")
        source("write.lua", "assigned = 1")
        extension.knownGlobals.add("known")
        val message = failure()
        assertTrue(message.contains("read.lua:2: undefined global 'missing'"))
        assertFalse(listOf("'assigned'", "'known'", "'print'").any(message::contains))
        // WARN and IGNORE must both let the compile finish, so the loop passes only if compile
        // throws for neither.
        for (severity in listOf(MawuSeverity.WARN, MawuSeverity.IGNORE)) {
            extension.undefinedGlobals.set(severity)
            task.compile(Changes(null))
        }
    }

    @Test
    fun `unknown classes and members are reported where they are used`() {
        source(
            "java.lua",
            """
            local List = java.util.ArrayList
            local list = List.new()
            list:add(java.lang.Math.abs(-1))
            local entry = java.util.AbstractMap.SimpleEntry
            local Math = import("java.lang.Math")
            return Math.max(1, 2), entry, java.util.concurrent
            """.trimIndent(),
        )
        // Classes, nested classes, packages, members and import all resolve, so the default ERROR
        // setting lets this file through.
        task.compile(Changes(null))

        source(
            "unknown.lua",
            """
            local a = import("no.Such")
            local b = java.util.Lisst
            local c = java.lang.Math.abss
            local list = java.util.ArrayList.new()
            list:addd(1)
            local Math = java.lang.Math
            if Math then Math.minn(1) end
            local function f() return Math:maxx(1, 2) end
            return a, b, c, f
            """.trimIndent(),
        )
        // Only unknown.lua should appear in the failure; java.lua, compiled alongside it, stays
        // clean.
        val message = failure()
        for (line in listOf(
            "unknown.lua:1: no class named 'no.Such' on the classpath",
            "unknown.lua:2: no class or package named 'java.util.Lisst'",
            "unknown.lua:3: 'java.lang.Math' has no member 'abss'",
            "unknown.lua:5: 'java.util.ArrayList' has no member 'addd'",
            "unknown.lua:7: 'java.lang.Math' has no member 'minn'",
            "unknown.lua:8: 'java.lang.Math' has no member 'maxx'",
        )) assertTrue(message.contains(line), "$line in\n$message")
        assertFalse(message.contains("java.lua"))
        for (severity in listOf(MawuSeverity.WARN, MawuSeverity.IGNORE)) {
            extension.unknownClasses.set(severity)
            task.compile(Changes(null))
        }
    }
}
