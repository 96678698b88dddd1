/*
 * Entry activity that turns on edge-to-edge drawing, then shows the CncJacApp composable as its
 * whole content.
 */
package art.wataa.cnc

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { CncJacApp() }
    }
}
