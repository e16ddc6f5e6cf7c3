// Replacement for expo-sqlite's NativeStatement, the statement object handed to JavaScript.
package expo.modules.sqlite

class NativeStatement
