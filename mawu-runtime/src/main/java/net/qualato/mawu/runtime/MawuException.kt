package net.qualato.mawu.runtime

/** Base of the errors Mawu raises while loading, binding or calling scripts. */
public open class MawuException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
