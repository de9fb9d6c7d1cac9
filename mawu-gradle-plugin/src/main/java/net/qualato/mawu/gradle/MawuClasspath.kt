package net.qualato.mawu.gradle

import java.io.Closeable
import java.io.File
import java.net.URLClassLoader
import java.util.zip.ZipFile

/**
 * The classes of a set of jars and directories.
 *
 * They are looked up through a [URLClassLoader] whose parent is the JDK's platform class loader,
 * so the JDK classes stay visible while the classes that loaded this plugin do not. Nothing is
 * defined in that loader; it is only asked. Closing this closes the loader.
 *
 * @param files the jars and directories the classes come from
 */
internal class MawuClasspath(files: Collection<File>) : Closeable {

    private val loader = URLClassLoader(files.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())

    /**
     * Walks every jar, directory and boot module only on the first hasPackage call.
     */
    private val packages: Set<String> by lazy { packagesOf(files) + platformPackages() }

    /**
     * getOrPut treats a stored null as absent, so a missing class is asked of the loader again on
     * every call.
     */
    private val resolved = HashMap<String, Class<*>?>()

    /** Whether [name] is a class this classpath brings in. */
    fun hasClass(name: String): Boolean = classOf(name) != null

    /**
     * The class [name] names, loaded without initialising it, or null when it is missing or
     * cannot be linked.
     */
    fun classOf(name: String): Class<*>? = resolved.getOrPut(name) {
        try {
            // Passing false keeps the class's static initialisers from running inside the build.
            Class.forName(name, false, loader)
        } catch (notHere: ClassNotFoundException) {
            null
        } catch (broken: LinkageError) {
            null
        }
    }

    /** Whether the classpath or the platform has a package named [name], or one inside it. */
    fun hasPackage(name: String): Boolean = name in packages

    override fun close() = loader.close()

    private fun packagesOf(files: Collection<File>): Set<String> {
        val found = mutableSetOf<String>()
        for (file in files) {
            when {
                file.isDirectory -> file.walkTopDown()
                    .filter { it.isFile && it.extension == "class" }
                    .forEach { found += packageOf(it.relativeTo(file).invariantSeparatorsPath) }

                // Files that are neither directories nor jar or zip archives add no packages.
                file.isFile && file.extension in ARCHIVES -> readArchive(file, found)
            }
        }
        return found
    }

    /** Best effort: a jar that cannot be read has its classes missed. */
    private fun readArchive(file: File, found: MutableSet<String>) {
        try {
            ZipFile(file).use { archive ->
                for (entry in archive.entries()) {
                    if (!entry.isDirectory && entry.name.endsWith(".class")) found += packageOf(entry.name)
                }
            }
        } catch (unreadable: Exception) { }
    }

    /** The package of a `.class` path, and every package it is nested inside. */
    private fun packageOf(path: String): Set<String> {
        // For "com/acme/Foo.class" this gives {"com", "com.acme"}; a class in the default package
        // gives an empty set.
        val segments = path.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() }
        return segments.indices.map { segments.take(it + 1).joinToString(".") }.toSet()
    }

    /** The packages of the boot layer's modules, and every package they are nested inside. */
    private fun platformPackages(): Set<String> = ModuleLayer.boot().modules()
        .flatMap { it.packages }
        .flatMap { name ->
            val segments = name.split('.')
            segments.indices.map { segments.take(it + 1).joinToString(".") }
        }
        .toSet()

    private companion object {

        val ARCHIVES = setOf("jar", "zip")
    }
}
