/*
 * Stands in for Gradle, which cannot be had here: Gradle's own ProjectBuilder makes the project,
 * applies the plugin by id, and the compileLua action runs as on a first build. Then the compiled
 * script runs with the runtime, as a program that ships it would.
 */
package net.qualato.mawu.example

import java.io.File
import java.net.URLClassLoader
import kotlin.system.exitProcess
import net.qualato.mawu.bridge.MawuLane
import net.qualato.mawu.gradle.MawuCompile
import net.qualato.mawu.runtime.MawuScripts
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Provider
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.work.FileChange
import org.gradle.work.InputChanges

/** Usage: `<project folder holding src/main/lua> <script id>`. */
fun main(args: Array<String>) {
    // Needs at least two arguments; destructuring fewer throws before any project is made, and any
    // extra arguments are ignored.
    val (projectDir, id) = args
    // The folder is made absolute, so a relative argument is resolved against the working
    // directory.
    val project = ProjectBuilder.builder().withProjectDir(File(projectDir).absoluteFile).build()
    project.pluginManager.apply("java")
    project.pluginManager.apply("net.qualato.mawu")
    // The runtime dependency the plugin adds resolves from the local Maven repository.
    project.repositories.mavenLocal()

    // The plugin registers compileLua for the main source set.
    val task = project.tasks.getByName("compileLua") as MawuCompile
    // ProjectBuilder leaves a non-daemon thread behind, so the process is ended here, failed or not.
    val status = try {
        // FirstBuild makes the task compile every source, not just changed ones.
        task.compile(FirstBuild)
        // A loader over the task's output finds the compiled scripts and their index as resources;
        // use closes it once the script has run.
        URLClassLoader(arrayOf(task.destinationDirectory.get().asFile.toURI().toURL())).use { loader ->
            println("compileLua wrote: ${MawuScripts.ids(loader).joinToString(", ")}")
            println("$id returned: ${MawuLane(classLoader = loader).run(id)}")
        }
        // Exit status 0 on success and 1 on any caught failure.
        0
    } catch (failure: Exception) {
        // The task's failure, or the script's error.
        println(failure.message)
        1
    }
    exitProcess(status)
}

/** A first build, which Gradle's executor hands a task as not incremental. */
private object FirstBuild : InputChanges {
    /**
     * Reporting no incremental run makes the task compile everything instead of asking for
     * changes.
     */
    override fun isIncremental(): Boolean = false

    // A task is only asked for file changes on an incremental run.
    override fun getFileChanges(parameter: FileCollection): Iterable<FileChange> = emptyList()

    override fun getFileChanges(parameter: Provider<out FileSystemLocation>): Iterable<FileChange> = emptyList()
}
