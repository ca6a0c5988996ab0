/*
 * Stand-in for CameraX (androidx.camera.view), which no registry here serves: shows what the
 * simulated back camera sees while a preview is bound. See README.md.
 */
package androidx.camera.view

import android.content.Context
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : ImageView(context) {
    val surfaceProvider = Preview.SurfaceProvider { picture -> setImageBitmap(picture) }
}
