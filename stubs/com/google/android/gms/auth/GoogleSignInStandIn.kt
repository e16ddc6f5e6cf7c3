// Stand-in for Google's sign-in service (Google Play services' credential provider), which can't
// run here. androidx.credentials reaches it as it reaches a real provider: the host declares it
// under androidx.credentials.CREDENTIAL_PROVIDER_KEY in a service's meta-data. A sign-in request
// waits as the open chooser until the host picks an account or dismisses it.
package com.google.android.gms.auth

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
  private class Chooser(
    val option: GetSignInWithGoogleOption,
    val executor: Executor,
    val callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  )

  companion object {
    private var open: Chooser? = null

    /** Whether a sign-in chooser is waiting for the user. */
    val chooserOpen: Boolean get() = open != null

    /** The user picks [email]; the app receives an ID token for it, built from the request. */
    fun choose(email: String) {
      val chooser = open ?: error("No sign-in chooser is open.")
      open = null
      val now = System.currentTimeMillis() / 1000
      val claims = JSONObject()
        .put("iss", "https://accounts.google.com")
        .put("aud", chooser.option.serverClientId)
        .put("sub", email.hashCode().toUInt().toString())
        .put("email", email)
        .put("nonce", chooser.option.nonce)
        .put("iat", now)
        .put("exp", now + 3600)
      // The token is unsigned, with alg none and an empty signature part, unlike the ID tokens
      // Google issues, which Google signs.
      val token = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims).joinToString(".", postfix = ".") {
        Base64.encodeToString(it.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      }
      val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()
      chooser.executor.execute { chooser.callback.onResult(GetCredentialResponse(credential)) }
    }

    /** The user closes the chooser without picking an account. */
    fun dismiss() {
      val chooser = open ?: error("No sign-in chooser is open.")
      open = null
      chooser.executor.execute { chooser.callback.onError(GetCredentialCancellationException("The chooser was dismissed.")) }
    }
  }

  override fun isAvailableOnDevice(): Boolean = true

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
    if (option == null) {
      executor.execute { callback.onError(NoCredentialException("Only Sign in with Google is offered.")) }
      return
    }
    val chooser = Chooser(option, executor, callback)
    open = chooser
    cancellationSignal?.setOnCancelListener { if (open === chooser) open = null }
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) {
    executor.execute { callback.onResult(null) }
  }

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
  ) {
    executor.execute { callback.onError(CreateCredentialUnsupportedException("Only sign-in is offered.")) }
  }
}
