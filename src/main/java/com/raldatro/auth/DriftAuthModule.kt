/*
 * Runs Google sign-in through Android's Credential Manager for an Expo JavaScript caller.
 * signInAsync checks its inputs, opens the account chooser and resolves with a Google ID token,
 * with null on cancellation, or rejects with a coded error. The single field pending holds the
 * signal of the one chooser allowed at a time. clearSessionAsync and module destruction cancel
 * that signal and clear the field, and each callback compares the field with its own signal so a
 * superseded request resolves null without touching newer state. Both functions run on the main
 * queue and callbacks arrive on the main executor.
 */
package com.raldatro.auth

import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DriftAuthModule : Module() {
  /**
   * Non-null only while a chooser is open. Callbacks compare it by identity, so a newer signal is
   * never mistaken for an older one.
   */
  private var pending: CancellationSignal? = null

  override fun definition() = ModuleDefinition {
    Name("DriftAuth")

    AsyncFunction("signInAsync") { serverClientId: String, nonce: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("GOOGLE_NO_ACTIVITY", "Open Raldatro to sign in.", null)
        return@AsyncFunction
      }
      // At most one chooser at a time: a second call is rejected rather than replacing the first.
      if (pending != null) {
        promise.reject("GOOGLE_BUSY", "Google sign-in is already open.", null)
        return@AsyncFunction
      }
      // The nonce must be exactly 43 characters drawn from letters, digits, underscore and hyphen.
      // A 42- or 44-character nonce, or one containing '+', fails here before any UI opens.
      if (!serverClientId.endsWith(".apps.googleusercontent.com")
        || nonce.matches(Regex("[A-Za-z0-9_-]{43}")).not()
      ) {
        promise.reject("GOOGLE_CONFIGURATION", "Google sign-in is not configured.", null)
        return@AsyncFunction
      }

      val option = GetSignInWithGoogleOption.Builder(serverClientId)
        .setNonce(nonce)
        .build()
      val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

      val signal = CancellationSignal()
      // Set before the request starts so both callbacks can recognise their own session.
      pending = signal
      CredentialManager.create(activity).getCredentialAsync(
        activity,
        request,
        signal,
        ContextCompat.getMainExecutor(activity),
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
          override fun onResult(result: GetCredentialResponse) {
            if (pending !== signal) {
              // The session was cleared or replaced while this completed.
              // Resolve inertly so the original promise never leaks.
              promise.resolve(null)
              return
            }
            // Cleared before resolving, so a new sign-in can start as soon as this result is
            // delivered.
            pending = null
            try {
              val credential = result.credential
              if (
                credential is CustomCredential &&
                credential.type ==
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
              ) {
                // createFrom can throw on malformed data. The catch below turns that, and the
                // non-Google credential branch, into the same rejection.
                promise.resolve(GoogleIdTokenCredential.createFrom(credential.data).idToken)
              } else {
                throw IllegalStateException("Unexpected credential")
              }
            } catch (_: Exception) {
              promise.reject(
                "GOOGLE_INVALID_CREDENTIAL",
                "Google sign-in could not be completed. Try again.",
                null
              )
            }
          }

          override fun onError(error: GetCredentialException) {
            if (pending !== signal) {
              promise.resolve(null)
              return
            }
            pending = null
            // A cancelled chooser resolves with null instead of failing.
            if (error is GetCredentialCancellationException) {
              promise.resolve(null)
            } else {
              promise.reject(
                "GOOGLE_SIGN_IN_FAILED",
                "Google sign-in could not be completed. Check your Google account and try again.",
                null
              )
            }
          }
        }
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clearSessionAsync") { promise: Promise ->
      pending?.cancel()
      pending = null
      val context = appContext.reactContext
      // Without a React context there is nothing to clear, and the caller still gets success.
      if (context == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      CredentialManager.create(context).clearCredentialStateAsync(
        ClearCredentialStateRequest(),
        null,
        ContextCompat.getMainExecutor(context),
        object : CredentialManagerCallback<Void?, ClearCredentialException> {
          override fun onResult(result: Void?) = promise.resolve(null)
          // Clearing is best-effort: failures are swallowed and the caller always sees a resolved
          // promise.
          override fun onError(error: ClearCredentialException) = promise.resolve(null)
        }
      )
    }.runOnQueue(Queues.MAIN)

    // A pending chooser must not outlive the module.
    OnDestroy {
      // A later callback then sees the field changed and resolves its promise with null.
      pending?.cancel()
      pending = null
    }
  }
}
