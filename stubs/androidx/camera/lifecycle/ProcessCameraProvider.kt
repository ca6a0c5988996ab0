/*
 * Stand-in for CameraX (androidx.camera.lifecycle), which no registry here serves: binds the
 * simulated back camera's use cases to a lifecycle. See README.md.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val useCases = mutableListOf<UseCase>()

    /**
     * Unlike CameraX, returns no Camera, ignores the selector and starts each use case at once,
     * not only while the lifecycle is started.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "The lifecycle is destroyed." }
        for (useCase in useCases) {
            useCase.bound = true
            useCase.onBound()
            this.useCases += useCase
        }
    }

    fun unbindAll() {
        useCases.forEach { it.bound = false }
        useCases.clear()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(instance)
                "ProcessCameraProvider"
            }
    }
}
