@file:JvmName("MawuSourceSets")

package net.qualato.mawu.gradle

import org.gradle.api.file.SourceDirectorySet
import org.gradle.api.tasks.SourceSet

/**
 * A source set gains a `lua` directory and reaches it as `SourceSet.lua`.
 *
 * ```
 * sourceSets {
 *     main {
 *         lua { srcDir("extra/lua") }
 *     }
 * }
 * ```
 */
public val SourceSet.lua: SourceDirectorySet
    get() = extensions.getByName("lua") as SourceDirectorySet

/**
 * Configures this source set's `lua` directory set.
 */
public fun SourceSet.lua(configure: SourceDirectorySet.() -> Unit) {
    // getByName throws if this source set has no `lua` yet; the block edits the set the compile
    // task reads.
    lua.configure()
}
