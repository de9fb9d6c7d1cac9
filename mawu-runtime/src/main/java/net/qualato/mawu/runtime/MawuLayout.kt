package net.qualato.mawu.runtime

/**
 * The physical identity contract of a compiled script artifact.
 *
 * A script id is the logical path of the source file, using `/`, without the
 * original `.lua` extension. For example `commands/shop` maps to:
 *
 * - resource: `META-INF/mawu/scripts/commands/shop.luac`
 * - chunk name: `@commands/shop.lua`
 */
public object MawuLayout {
    public const val ROOT: String = "META-INF/mawu"
    public const val SCRIPTS: String = "$ROOT/scripts"
    public const val INDEX: String = "$ROOT/scripts.index"
    public const val EXTENSION: String = ".luac"

    /**
     * Both path builders validate first, so an invalid id throws IllegalArgumentException before
     * any classpath lookup.
     */
    public fun resourcePath(id: String): String = "$SCRIPTS/${validate(id)}$EXTENSION"

    public fun chunkName(id: String): String = "@${validate(id)}.lua"

    /**
     * Converts a source-tree-relative path into the runtime script id. Extension
     * matching is case-sensitive.
     */
    public fun idOf(relativePath: String): String {
        // Backslashes become '/', so "commands\shop.lua" yields "commands/shop". Only one leading
        // "./" is removed.
        val normalized = relativePath.replace('\\', '/').removePrefix("./")
        // Only an exact lowercase ".lua" suffix is dropped, so "shop.LUA" stays "shop.LUA".
        val withoutExtension = normalized.removeSuffix(".lua")
        return validate(withoutExtension)
    }

    public fun validate(id: String): String {
        require(id.isNotEmpty()) { "A script id cannot be empty" }
        require(!id.startsWith("/") && !id.endsWith("/")) { "Script id '$id' cannot start or end with '/'" }
        require("//" !in id) { "Script id '$id' cannot contain an empty path segment" }
        // Rejecting "." and ".." segments keeps every resource path under SCRIPTS, so "a/../b"
        // throws.
        require(id.split('/').none { it == "." || it == ".." }) { "Script id '$id' cannot navigate its own path" }
        return id
    }
}
