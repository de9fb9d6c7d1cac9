/*
 * Check levels; the plugin defaults undefined globals and unknown classes to ERROR.
 */
package net.qualato.mawu.gradle

public enum class MawuSeverity {
    IGNORE,
    WARN,
    ERROR,
}
