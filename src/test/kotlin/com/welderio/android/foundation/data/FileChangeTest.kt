/*
 * Checks that FileChange picks its ArtifactRender from the lowercased last extension of the path,
 * and that rendersInApp is true for every render except EXTERNAL.
 */
package com.welderio.android.foundation.data

import org.junit.Assert.assertEquals
import org.junit.Test

class FileChangeTest {

    @Test
    fun renderIsChosenByLowercasedExtension() {
        // Unknown extensions, names without one and compound ones such as .tar.gz fall to
        // EXTERNAL; a dot in a directory name, as in v1.2/, counts as no extension.
        val expected = mapOf(
            "docs/README.MD" to ArtifactRender.MARKDOWN,
            "notes.markdown" to ArtifactRender.MARKDOWN,
            "site/index.htm" to ArtifactRender.HTML,
            "logo.svg" to ArtifactRender.HTML,
            "shot.JPEG" to ArtifactRender.IMAGE,
            "report.pdf" to ArtifactRender.PDF,
            "plan.docx" to ArtifactRender.EXTERNAL,
            "src/Main.kt" to ArtifactRender.TEXT,
            "bundle.tar.gz" to ArtifactRender.EXTERNAL,
            "Makefile" to ArtifactRender.EXTERNAL,
            "v1.2/Dockerfile" to ArtifactRender.EXTERNAL,
        )
        for ((path, render) in expected) {
            val f = FileChange(path)
            assertEquals(path, render, f.render)
            assertEquals(path, render != ArtifactRender.EXTERNAL, f.rendersInApp)
        }
    }
}
