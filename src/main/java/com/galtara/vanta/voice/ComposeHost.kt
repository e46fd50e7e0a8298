/*
 * Supplies a lifecycle and saved-state registry that Compose views outside an activity can find on
 * their view tree. Call create first, so the registry is restored while the lifecycle is still
 * INITIALIZED. Then attach the views and drive resume, pause and destroy.
 */
package com.galtara.vanta.voice

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Lifecycle and saved-state owner for Compose views that aren't hosted in an
 * activity; [attach] wires it onto their view trees.
 */
class ComposeHost : LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    fun create() {
        // Restoring with null starts with no saved state, and it runs before the state change
        // below.
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Null views are skipped, so optional views can be passed directly.
     */
    fun attach(vararg views: View?) {
        for (v in views.filterNotNull()) {
            v.setViewTreeLifecycleOwner(this)
            v.setViewTreeSavedStateRegistryOwner(this)
        }
    }

    fun resume() { registry.currentState = Lifecycle.State.RESUMED }
    /**
     * The guard keeps a pause after destroy from moving the registry back out of DESTROYED.
     */
    fun pause() { if (registry.currentState != Lifecycle.State.DESTROYED) registry.currentState = Lifecycle.State.CREATED }
    fun destroy() { registry.currentState = Lifecycle.State.DESTROYED }
}
