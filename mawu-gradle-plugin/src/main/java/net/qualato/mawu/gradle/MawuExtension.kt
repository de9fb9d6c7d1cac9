package net.qualato.mawu.gradle

import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty

/**
 * The `mawu { }` block.
 *
 * @property stripDebugInfo           whether debug info is stripped from the compiled output
 * @property addRuntimeDependency     whether the Mawu runtime is added as a dependency
 * @property runtimeVersion           the version of the runtime dependency
 * @property undefinedGlobals         how a scripts check reports a global that is read but not defined
 * @property knownGlobals             globals a scripts check accepts as defined
 * @property unknownClasses           how a scripts check reports a class the classpath does not provide
 */
abstract class MawuExtension {

    /**
     * Gradle implements these abstract properties when it creates the block.
     */
    abstract val stripDebugInfo: Property<Boolean>

    abstract val addRuntimeDependency: Property<Boolean>

    abstract val runtimeVersion: Property<String>

    abstract val undefinedGlobals: Property<MawuSeverity>

    /**
     * A set, so a name listed twice counts once.
     */
    abstract val knownGlobals: SetProperty<String>

    abstract val unknownClasses: Property<MawuSeverity>
}
