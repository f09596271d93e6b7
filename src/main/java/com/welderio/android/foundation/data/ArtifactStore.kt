package com.welderio.android.foundation.data

import android.content.Context
import java.io.File

/** Fetched artifacts on disk, under res/xml/artifact_paths' folder so FileProvider can share them. */
object ArtifactStore {
    /** Writes [bytes] to filesDir/artifacts/<hash>/<name>; the file keeps its name for sharing. */
    fun write(context: Context, hash: String, name: String, bytes: ByteArray): File {
        val file = File(context.filesDir, "artifacts/$hash/$name")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file
    }
}
