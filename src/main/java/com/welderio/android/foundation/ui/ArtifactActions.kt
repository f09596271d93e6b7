package com.welderio.android.foundation.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.welderio.android.foundation.data.tr
import java.io.File

/** Shared artifact actions: one small intent API through which every
 *  artifact "Open with" / "Share" is routed. */

/** FileProvider authority (`<packageName>.artifacts`). */
fun artifactAuthority(context: Context): String = "${context.packageName}.artifacts"

/** Content:// URI for [file] via the app's FileProvider — never `file://`. */
fun artifactUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, artifactAuthority(context), file)

/** The ACTION_VIEW Intent for [file]/[mime], shared by
 *  [canOpenArtifactWith] and [openArtifactWith]. */
fun buildViewIntent(context: Context, file: File, mime: String): Intent =
    Intent(Intent.ACTION_VIEW).apply {
        // The read grant lets the chosen app read the content URI. NEW_TASK is needed when the
        // context is not an Activity.
        setDataAndType(artifactUri(context, file), mime)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

/** The ACTION_SEND Intent for [file]/[mime]. */
fun buildSendIntent(context: Context, file: File, mime: String): Intent =
    Intent(Intent.ACTION_SEND).apply {
        type = mime
        // The stream is a content URI. Without the read grant flag, the receiving app cannot open
        // it.
        putExtra(Intent.EXTRA_STREAM, artifactUri(context, file))
        putExtra(Intent.EXTRA_SUBJECT, file.name)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

/** True iff at least one installed app can open [file]/[mime], so an
 *  "Open with" action is only offered when it can do something. */
fun canOpenArtifactWith(context: Context, file: File, mime: String): Boolean = try {
    // Any failure counts as "cannot open", including getUriForFile rejecting a file outside the
    // provider's paths, so the action is simply hidden.
    context.packageManager.queryIntentActivities(buildViewIntent(context, file, mime), 0).isNotEmpty()
} catch (e: Exception) {
    false
}

/** Launches the system chooser so the user picks which app opens [file].
 *  Returns false when no app can handle it or the launch fails. */
fun openArtifactWith(context: Context, file: File, mime: String): Boolean {
    // This check runs first so the chooser is never shown with no apps in it.
    if (!canOpenArtifactWith(context, file, mime)) return false
    return try {
        // The chooser is the intent actually started, so it needs NEW_TASK itself.
        val intent = Intent.createChooser(buildViewIntent(context, file, mime), tr("art.open_with"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}

/** Launches the system share sheet for [file]/[mime]. Returns false when
 *  the launch fails. */
fun shareArtifact(context: Context, file: File, mime: String): Boolean = try {
    // Unlike opening, there is no pre-check here. The share sheet handles the case where no
    // targets exist.
    val intent = Intent.createChooser(buildSendIntent(context, file, mime), tr("art.share"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
} catch (e: SecurityException) {
    false
}
