// Stand-in for the Expo/React Native host: an ArrayBuffer owned by native code.
package expo.modules.kotlin.jni

class NativeArrayBuffer
