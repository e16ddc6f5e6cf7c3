// Stand-in for the Expo/React Native host: the queues a function can run on.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
}
