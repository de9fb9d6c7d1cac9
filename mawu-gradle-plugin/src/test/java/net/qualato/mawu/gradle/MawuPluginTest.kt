/*
 * Checks what applying the plugin sets up, whether it comes before or after the java plugin. The
 * test looks at the extension defaults, a lua source folder and compile task for each source set,
 * the task output registered as a resource folder, and the runtime dependency on implementation.
 * The expected version comes from the mawu.version system property. A second test shows that
 * turning addRuntimeDependency off after apply still leaves no dependency behind.
 */
package net.qualato.mawu.gradle

import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.SourceDirectorySet
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MawuPluginTest {
    @TempDir
    lateinit var folder: File

    /**
     * Plugins are applied in the order the ids are given, which lets a test vary that order.
     */
    private fun project(vararg ids: String): Project =
        ProjectBuilder.builder().withProjectDir(folder).build().also { project -> ids.forEach(project.pluginManager::apply) }

    /**
     * Formats each implementation dependency as group:name:version for a plain comparison.
     */
    private fun runtimeDependencies(project: Project): List<String> =
        project.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" }

    @Test
    fun `applying before or after java gives every source set its lua sources, task and runtime`() {
        for (order in listOf(listOf("java", "net.qualato.mawu"), listOf("net.qualato.mawu", "java"))) {
            val project = project(*order.toTypedArray())
            val extension = project.extensions.getByType(MawuExtension::class.java)
            // Defaults: debug info kept, runtime dependency added at mawu.version, and both
            // undefined globals and unknown classes treated as errors.
            assertEquals(listOf(false, true, System.getProperty("mawu.version"), MawuSeverity.ERROR, MawuSeverity.ERROR),
                listOf(extension.stripDebugInfo.get(), extension.addRuntimeDependency.get(), extension.runtimeVersion.get(),
                    extension.undefinedGlobals.get(), extension.unknownClasses.get()))
            for ((name, task) in mapOf("main" to "compileLua", "test" to "compileTestLua")) {
                val sourceSet = project.extensions.getByType(SourceSetContainer::class.java).getByName(name)
                val lua = sourceSet.extensions.getByName("lua") as SourceDirectorySet
                // Each source set gets exactly one Lua folder, src/<name>/lua.
                assertEquals(setOf(File(folder, "src/$name/lua")), lua.srcDirs)
                val compile = project.tasks.getByName(task) as MawuCompile
                assertEquals("build", compile.group)
                // The compile output is one of the source set's resource folders, so the compiled
                // scripts travel with its resources.
                assertTrue(compile.destinationDirectory.get().asFile in sourceSet.resources.srcDirs)
            }
            assertEquals(listOf("net.qualato:mawu-runtime:${System.getProperty("mawu.version")}"), runtimeDependencies(project))
            // Clears the folder so the second order builds its project in an empty directory.
            folder.deleteRecursively()
        }
    }

    @Test
    fun `no runtime dependency when it is turned off`() {
        val project = project("net.qualato.mawu", "java")
        project.extensions.getByType(MawuExtension::class.java).addRuntimeDependency.set(false)
        // The flag is set after both plugins apply, and the dependency is still absent, so the
        // plugin reads it only after apply.
        assertEquals(emptyList<String>(), runtimeDependencies(project))
    }
}
