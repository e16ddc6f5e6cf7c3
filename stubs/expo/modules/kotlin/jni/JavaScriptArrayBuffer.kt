// Stand-in for the Expo/React Native host: an ArrayBuffer owned by the JavaScript runtime.
package expo.modules.kotlin.jni

class JavaScriptArrayBuffer
