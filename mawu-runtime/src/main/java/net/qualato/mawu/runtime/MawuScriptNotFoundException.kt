package net.qualato.mawu.runtime

/** Loading was requested for an id that was not compiled into this jar/classpath. */
public class MawuScriptNotFoundException(public val id: String) :
    MawuException("No compiled script '$id' on the classpath. Was it built by Mawu?")
