/*
 * Builds an explicit intent for the hub activity's AI section; FLAG_ACTIVITY_NEW_TASK allows
 * starting it from a non-activity context.
 */
package com.galtara.vanta.voice

import android.content.ComponentName
import android.content.Intent

val HUB = ComponentName("com.galtara.vanta.hub", "com.galtara.vanta.hub.HubActivity")

/** Opens the hub's AI section in a new task. */
fun hubIntent() = Intent(Intent.ACTION_MAIN)
    .setComponent(HUB)
    .putExtra("section", "ai")
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
