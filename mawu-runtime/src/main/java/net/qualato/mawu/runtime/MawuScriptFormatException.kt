package net.qualato.mawu.runtime

/** A compiled resource exists but is not a readable Lua binary chunk. */
public class MawuScriptFormatException(
    public val id: String,
    message: String,
    cause: Throwable? = null,
) : MawuException("Compiled script '$id': $message", cause)
