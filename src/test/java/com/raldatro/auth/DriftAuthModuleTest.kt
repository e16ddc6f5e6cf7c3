/*
 * Drives the sign-in module through the Google sign-in chooser on the simulated device: a
 * completed sign-in, configuration refusals, a dismissed chooser and a missing activity. A sign-in
 * promise stays open while the chooser is shown; the test picks an account or dismisses it, then
 * idles so the module settles. The resolved token's payload is decoded to check it carries the
 * requested nonce and client id.
 */
package com.raldatro.auth

import android.util.Base64
import com.elrania.raldatro.ModuleHost
import com.google.android.gms.auth.GoogleSignInStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriftAuthModuleTest {
  /**
   * installSignIn() puts the sign-in chooser on the simulated device before any test calls the
   * module.
   */
  private val host = ModuleHost(DriftAuthModule()).apply { device.installSignIn() }
  private val clientId = "1234-raldatro.apps.googleusercontent.com"
  /**
   * 43 URL-safe characters, accepted by the module, unlike "short" below.
   */
  private val nonce = "n".repeat(40) + "_-9"

  @Test
  fun signInResolvesAnIdTokenForTheRequest() {
    val signIn = host.call("signInAsync", clientId, nonce)
    assertTrue(GoogleSignInStandIn.chooserOpen)
    // Only one sign-in may be open at a time.
    assertEquals("GOOGLE_BUSY", host.call("signInAsync", clientId, nonce).code)
    GoogleSignInStandIn.choose("driver@example.com")
    host.idle()
    // The token's middle segment is base64url JSON claims.
    val claims = JSONObject(String(Base64.decode((signIn.value as String).split(".")[1], Base64.URL_SAFE)))
    assertEquals(nonce, claims.getString("nonce"))
    assertEquals(clientId, claims.getString("aud"))
    // Clearing the session settles without an error code.
    assertEquals(null, host.call("clearSessionAsync").code)
  }

  @Test
  fun malformedConfigurationIsRejectedBeforeAnyChooser() {
    // A client id that does not match the expected form is refused before any chooser opens.
    assertEquals("GOOGLE_CONFIGURATION", host.call("signInAsync", "1234.example.com", nonce).code)
    assertEquals("GOOGLE_CONFIGURATION", host.call("signInAsync", clientId, "short").code)
    assertFalse(GoogleSignInStandIn.chooserOpen)
  }

  @Test
  fun dismissedChooserResolvesNullAndNoActivityIsRefused() {
    val signIn = host.call("signInAsync", clientId, nonce)
    GoogleSignInStandIn.dismiss()
    host.idle()
    assertTrue(signIn.done)
    // Dismissal resolves with null, not a rejection.
    assertNull(signIn.value)
    // With no current activity there is nothing to show the chooser on.
    host.module.appContext.currentActivity = null
    assertEquals("GOOGLE_NO_ACTIVITY", host.call("signInAsync", clientId, nonce).code)
  }
}
