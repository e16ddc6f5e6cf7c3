// Stand-in for the Expo/React Native host: the app context that the host hands to each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What the host knows of the app; [events] receives every event a module sends. */
class AppContext(
  var reactContext: Context?,
  var currentActivity: Activity?,
  val events: (module: String, name: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> },
)
