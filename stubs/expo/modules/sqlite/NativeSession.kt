// Replacement for expo-sqlite's NativeSession, the session object handed to JavaScript.
package expo.modules.sqlite

class NativeSession
