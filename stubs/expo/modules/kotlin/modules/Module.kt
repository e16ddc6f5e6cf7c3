// Stand-in for the Expo/React Native host: the base class of an Expo module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it reads [definition]. */
  lateinit var appContext: AppContext

  private var moduleName = ""

  abstract fun definition(): ModuleDefinitionData

  /** The host's one read of the definition; it also names the module's events. */
  fun load(context: AppContext): ModuleDefinitionData {
    appContext = context
    return definition().also { moduleName = it.name }
  }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.events(moduleName, name, body)
  }
}
