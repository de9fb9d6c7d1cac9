/*
 * Reads the version once, on first access, and supplies the default version of the runtime
 * dependency.
 */
package net.qualato.mawu.gradle

import java.util.Properties

/**
 * The plugin version read once from the jar.
 */
public object MawuVersion {
    val current: String by lazy {
        // A relative name resolves inside this class's package directory in the jar.
        val stream = MawuVersion::class.java.getResourceAsStream("mawu.properties")
            ?: error("The Mawu plugin jar carries no mawu.properties")
        val properties = stream.use { Properties().apply { load(it) } }
        properties.getProperty("version") ?: error("mawu.properties declares no version")
    }
}
