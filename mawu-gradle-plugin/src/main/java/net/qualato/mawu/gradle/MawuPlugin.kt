package net.qualato.mawu.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.file.SourceDirectorySet
import org.gradle.api.plugins.JavaBasePlugin
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.SourceSetContainer

/**
 * Applies to a JVM project and gives every source set a `lua` root anchored to itself: `main`
 * compiles `src/main/lua`, and a `test` source set would compile `src/test/lua` for the scripts
 * only tests use.
 */
@Suppress("unused")
public class MawuPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create(
            EXTENSION_NAME,
            MawuExtension::class.java,
        )
        extension.stripDebugInfo.convention(false)
        extension.addRuntimeDependency.convention(true)
        // Read eagerly here, so a jar without mawu.properties fails when the plugin is applied.
        extension.runtimeVersion.convention(MawuVersion.current)
        extension.undefinedGlobals.convention(MawuSeverity.ERROR)
        extension.unknownClasses.convention(MawuSeverity.ERROR)

        // withType also fires when the Java plugin is applied after this one, as it applies
        // java-base; without any Java plugin nothing is registered.
        project.plugins.withType(JavaBasePlugin::class.java) {
            // configureEach also reaches source sets created later, such as a test set added after
            // this plugin.
            project.extensions
                .getByType(SourceSetContainer::class.java)
                .configureEach { sourceSet -> registerLuaSourceSet(project, extension, sourceSet) }
            addRuntimeDependency(project, extension)
        }
    }

    /**
     * Creates `sourceSet.lua` and the task that compiles it, and rides that task's output on the
     * resource path.
     */
    private fun registerLuaSourceSet(project: Project, extension: MawuExtension, sourceSet: SourceSet) {
        val lua = project.objects
            .sourceDirectorySet(SOURCE_SET_NAME, "${sourceSet.name} Lua sources")
            .apply {
                srcDir("src/${sourceSet.name}/$SOURCE_SET_NAME")
                filter.include("**/*.lua")
            }
        sourceSet.extensions.add(SourceDirectorySet::class.java, SOURCE_SET_NAME, lua)

        // Yields compileLua for main and compileTestLua for test.
        val provider = project.tasks.register(
            sourceSet.getTaskName("compile", SOURCE_SET_NAME),
            MawuCompile::class.java,
        ) { task ->
            task.group = TASK_GROUP
            task.description = "Compiles the ${sourceSet.name} Lua sources into LuaJ prototypes."

            task.source.from(lua.sourceDirectories)
            // Binding to the extension's properties keeps the values lazy, so settings made after
            // apply still reach the task.
            task.stripDebugInfo.set(extension.stripDebugInfo)
            task.undefinedGlobals.set(extension.undefinedGlobals)
            task.knownGlobals.set(extension.knownGlobals)
            task.unknownClasses.set(extension.unknownClasses)

            // The source set's own class output is included so scripts can reference classes
            // this same build emits.
            task.classpath.from(sourceSet.compileClasspath, sourceSet.output.classesDirs)

            task.destinationDirectory
                .set(project.layout.buildDirectory.dir("generated/mawu/${sourceSet.name}"))
        }

        // Mapping through the task provider carries the task dependency along with the directory.
        sourceSet.resources.srcDir(provider.flatMap { it.destinationDirectory })
    }

    /**
     * Adds the Mawu runtime to `implementation` unless `addRuntimeDependency` is turned off.
     */
    private fun addRuntimeDependency(project: Project, extension: MawuExtension) {
        // Evaluated only when implementation is resolved, so a later mawu block can still turn
        // this off or change the version.
        val dependency = project.provider {
            if (!extension.addRuntimeDependency.get()) {
                emptyList<Dependency>()
            } else {
                listOf(
                    project.dependencies.create("net.qualato:mawu-runtime:${extension.runtimeVersion.get()}"),
                )
            }
        }
        // Matched as it appears, since java-base fires before the Java plugin creates it.
        project.configurations.matching { it.name == "implementation" }
            .configureEach { it.dependencies.addAllLater(dependency) }
    }

    private companion object {
        const val EXTENSION_NAME = "mawu"
        /**
         * Also the literal MawuSourceSets looks up and the directory name under src.
         */
        const val SOURCE_SET_NAME = "lua"
        const val TASK_GROUP = "build"
    }
}
