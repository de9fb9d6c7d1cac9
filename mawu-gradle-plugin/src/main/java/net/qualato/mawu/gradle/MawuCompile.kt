/*
 * Compiles Lua sources into LuaJ bytecode files under the destination directory, then optionally
 * checks undefined globals and Java class references, then writes an index of script ids.
 * `collectSources` maps each script id to its file. Each id chosen for this run is compiled and
 * written. Compile errors are gathered and thrown together before any check runs. `allPrototypes`
 * then fills in the sources not compiled this run, so the checks see every script. `report` turns
 * each check's diagnostics into either warnings or a build failure.
 */
package net.qualato.mawu.gradle

import java.io.File
import javax.inject.Inject

import org.luaj.vm2.LuaError
import org.luaj.vm2.Prototype
import org.luaj.vm2.compiler.DumpState
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.jse.JsePlatform
import net.qualato.mawu.bridge.MawuJava
import net.qualato.mawu.runtime.MawuLayout

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileSystemOperations
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.ChangeType
import org.gradle.work.Incremental
import org.gradle.work.InputChanges
import org.gradle.api.file.DirectoryProperty

/**
 * Compiles the file-based Lua scripts to Lua bytecode and writes an index of
 * the compiled script ids.
 */
@CacheableTask
abstract class MawuCompile : DefaultTask() {

    /**
     * Incremental and path-sensitive by relative path only, so `InputChanges` can report which
     * sources changed and moving the project root alone does not invalidate the cache.
     */
    @get:InputFiles
    @get:Incremental
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val source: ConfigurableFileCollection

    /**
     * Passed as the strip flag to `DumpState.dump` in `write`.
     */
    @get:Input
    abstract val stripDebugInfo: Property<Boolean>

    @get:Input
    abstract val undefinedGlobals: Property<MawuSeverity>

    /**
     * Extra names that `checkGlobals` treats as defined, on top of the standard globals and every
     * global written by any script.
     */
    @get:Input
    abstract val knownGlobals: SetProperty<String>

    @get:Input
    abstract val unknownClasses: Property<MawuSeverity>

    /**
     * Opened through `MawuClasspath` in `checkReferences` to resolve classes, packages and
     * members.
     */
    @get:Classpath
    abstract val classpath: ConfigurableFileCollection

    @get:OutputDirectory
    abstract val destinationDirectory: DirectoryProperty

    /**
     * Injected by Gradle and used only to clear the output directory on non-incremental runs.
     */
    @get:Inject
    protected abstract val fileSystem: FileSystemOperations

    @TaskAction
    fun compile(changes: InputChanges) {
        val outputRoot = destinationDirectory.get().asFile
        // A full rebuild deletes the whole output directory, so bytecode of sources deleted since
        // the last run cannot linger.
        if (!changes.isIncremental) {
            fileSystem.delete { it.delete(outputRoot) }
        }

        val sources = collectSources()
        // Incremental runs compile only changed ids and delete the outputs of removed ids; full
        // runs compile every source.
        val toCompile = if (changes.isIncremental) changedIds(changes) else sources.keys
        val toRemove = if (changes.isIncremental) removedIds(changes) else emptySet()
        for (id in toRemove) outputOf(id).delete()

        val compiled = linkedMapOf<String, Prototype>()
        val failures = mutableListOf<String>()
        for (id in toCompile) {
            // An id from a changed file that `collectSources` did not pick up has no entry here
            // and is skipped.
            val file = sources[id] ?: continue
            try {
                val prototype = compile(id, file)
                write(id, prototype)
                compiled[id] = prototype
            } catch (error: LuaError) {
                failures += describe(id, file, error)
            }
        }
        // Throwing here happens before the checks and the index, though outputs already written
        // this run stay on disk.
        if (failures.isNotEmpty()) {
            // With 3 failures the header reads "Lua compilation failed in 3 sources:", followed by
            // one line per failure.
            val header = if (failures.size == 1) "Lua compilation failed:"
            else "Lua compilation failed in ${failures.size} sources:"
            throw GradleException(failures.joinToString("\n", prefix = "$header\n"))
        }

        // The checks need every script, not just the changed ones, because a global written in one
        // script counts as defined for reads in all others.
        val prototypes = allPrototypes(sources, compiled)
        checkGlobals(sources, prototypes)
        checkReferences(sources, prototypes)

        // The index lists every source id in sorted order, not just those compiled this run; with
        // no sources, no index is written.
        if (sources.isNotEmpty()) writeIndex(outputRoot, sources.keys)
        logger.info("Mawu compiled {} of {} Lua scripts into {}", toCompile.size, sources.size, outputRoot)
    }

    /**
     * Reports reads of globals nothing defines, by reading the bytecode of every
     * script.
     */
    private fun checkGlobals(sources: Map<String, File>, prototypes: Map<String, Prototype>) {
        val severity = undefinedGlobals.get()
        if (severity == MawuSeverity.IGNORE || prototypes.isEmpty()) return

        // `defined` pools writes from all scripts, so any global assigned anywhere is accepted
        // everywhere. `distinct` drops repeated identical reads within a script, and a diagnostic
        // looks like "src/a.lua:12: undefined global 'foo'".
        val usages = prototypes.mapValues { (_, prototype) -> MawuGlobals.of(prototype) }
        val defined = standardGlobals() + knownGlobals.get() +
            usages.values.flatMap { it.writes }

        val diagnostics = usages.flatMap { (id, usage) ->
            usage.reads.filterNot { it.name in defined }
                .distinct()
                .map { "${sources.getValue(id).path}:${it.line}: undefined global '${it.name}'" }
        }
        report(severity, diagnostics, "Undefined globals:")
    }

    private fun checkReferences(sources: Map<String, File>, prototypes: Map<String, Prototype>) {
        val severity = unknownClasses.get()
        if (severity == MawuSeverity.IGNORE || prototypes.isEmpty()) return

        // `use` closes the classpath reader after all scripts are checked; `classOf` is handed to
        // `MawuReferences` as its class resolver.
        MawuClasspath(classpath.files).use { classpath ->
            val diagnostics = mutableListOf<String>()
            for ((id, prototype) in prototypes) {
                val path = sources.getValue(id).path
                val references = MawuReferences.of(prototype) { classpath.classOf(it) }
                for (reference in references.classes.filterNot { classpath.hasClass(it.name) }) {
                    diagnostics += "$path:${reference.line}: no class named '${reference.name}' on the classpath"
                }
                // Plain names pass if they resolve to either a class or a package.
                for (reference in references.names.filterNot { classpath.hasClass(it.name) || classpath.hasPackage(it.name) }) {
                    diagnostics += "$path:${reference.line}: no class or package named '${reference.name}'"
                }
                for (member in references.members) {
                    // Members whose owner does not resolve to a class are skipped here.
                    val owner = classpath.classOf(member.owner) ?: continue
                    if (!hasMember(owner, member.member)) {
                        diagnostics += "$path:${member.line}: '${member.owner}' has no member '${member.member}'"
                    }
                }
            }
            report(severity, diagnostics, "Unknown classes:")
        }
    }

    private fun hasMember(owner: Class<*>, name: String): Boolean {
        // "new" is accepted for any class. Otherwise the name must match a public method or field,
        // including inherited ones, or the simple name of a public member class.
        if (name == "new") return true
        if (owner.methods.any { it.name == name }) return true
        if (owner.fields.any { it.name == name }) return true
        return owner.classes.any { it.simpleName == name }
    }

    private fun report(severity: MawuSeverity, diagnostics: List<String>, header: String) {
        // `ERROR` throws one exception holding all diagnostics, with the header used only there.
        // Any other severity reaching this point logs each line as a warning prefixed "w: ".
        if (diagnostics.isEmpty()) return
        val message = diagnostics.joinToString("\n", prefix = "$header\n")
        if (severity == MawuSeverity.ERROR) throw GradleException(message)
        diagnostics.forEach { logger.warn("w: {}", it) }
    }

    /**
     * Reuses the prototypes compiled in this run and compiles the remaining
     * sources, skipping those that fail to compile.
     */
    private fun allPrototypes(
        sources: Map<String, File>,
        compiled: Map<String, Prototype>
    ): Map<String, Prototype> {
        // With both checks ignored, nothing is compiled beyond what this run already produced.
        if (undefinedGlobals.get() == MawuSeverity.IGNORE &&
            unknownClasses.get() == MawuSeverity.IGNORE
        ) return emptyMap()

        val prototypes = LinkedHashMap<String, Prototype>(compiled)
        for ((id, file) in sources) {
            if (id in prototypes) continue
            // `continue` inside the catch skips the assignment, so sources that fail to compile
            // here are left out of the checks without a diagnostic.
            prototypes[id] = try {
                compile(id, file)
            } catch (_: LuaError) {
                continue
            }
        }
        return prototypes
    }

    /**
     * The names defined by the standard and Java libraries, plus `_ENV`.
     */
    private fun standardGlobals(): Set<String> {
        // A fresh global table is built and extended by `MawuJava.install`; `_ENV` is added by
        // hand because it is not among the table's keys.
        val globals = JsePlatform.standardGlobals()
        MawuJava.install(globals)
        val names = globals.keys().mapNotNull { it?.tojstring() }
        return names.toSet() + "_ENV"
    }

    /**
     * Rewrites a LuaJ error to start with the source file path instead of the
     * internal chunk name, so it reads like a compiler diagnostic.
     */
    private fun describe(id: String, file: File, error: LuaError): String {
        // For id "ui/menu" and message "ui/menu.lua:3: unexpected symbol", the result is the file
        // path followed by ":3: unexpected symbol"; other messages get the path and a space
        // prepended.
        val message = error.message ?: "failed to compile"
        val chunk = "$id.lua:"
        return if (message.startsWith(chunk)) {
            "${file.path}:${message.removePrefix(chunk)}"
        } else {
            "${file.path}: $message"
        }
    }

    private fun changedIds(changes: InputChanges): Set<String> =
        changes.getFileChanges(source)
            .filter { it.changeType != ChangeType.REMOVED && it.file.isFile }
            .map { MawuLayout.idOf(it.normalizedPath) }
            .toSet()

    private fun removedIds(changes: InputChanges): Set<String> =
        changes.getFileChanges(source)
            .filter { it.changeType == ChangeType.REMOVED }
            .map { MawuLayout.idOf(it.normalizedPath) }
            .toSet()

    private fun collectSources(): Map<String, File> {
        // A sorted map makes the index order stable across runs and builds. Two files mapping to
        // the same id fail the build rather than one silently replacing the other.
        val found = sortedMapOf<String, File>()
        source.asFileTree.matching { it.include("**/*.lua") }.visit { details ->
            if (details.isDirectory) return@visit
            val id = MawuLayout.idOf(details.relativePath.pathString)
            val previous = found.put(id, details.file)
            if (previous != null) {
                throw GradleException(
                    "Two Lua sources compile to the same script id '$id': $previous and ${details.file}"
                )
            }
        }
        return found
    }

    private fun compile(id: String, file: File): Prototype =
        file.inputStream().buffered().use { stream ->
            LuaC.instance.compile(stream, MawuLayout.chunkName(id))
        }

    private fun outputOf(id: String): File =
        destinationDirectory.get().file(MawuLayout.resourcePath(id)).asFile

    private fun write(id: String, prototype: Prototype) {
        val target = outputOf(id)
        // Parent directories are created because resource paths of nested ids can point into
        // subdirectories.
        target.parentFile.mkdirs()
        target.outputStream().buffered().use { stream ->
            DumpState.dump(prototype, stream, stripDebugInfo.get())
        }
    }

    private fun writeIndex(outputRoot: File, ids: Collection<String>) {
        val index = File(outputRoot, MawuLayout.INDEX)
        index.parentFile.mkdirs()
        // One id per line, with a trailing newline after the last.
        index.writeText(ids.joinToString("\n", postfix = "\n"))
    }
}
