/*
 * Hosts the themed root composable as the activity's content.
 */
package app.evrorio

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is switched on before content is set, so the UI draws behind the system
        // bars.
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsMainActivity.themedAppContent)
    }
}
