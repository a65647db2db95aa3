/*
 * Exception carrying a credential error type: the message-only form uses the interrupted type, and
 * the DomErrorType form appends the error's type to a fixed prefix.
 */
package app.credentials

import domerror.DomErrorType

class CredentialTypeException : BaseCredentialException {
  constructor(message: String?) : super(message, TYPE_INTERRUPTED)

  constructor(type: String, message: String?) : super(message, type) {
    // An empty explicit type throws IllegalArgumentException.
    require(type.isNotEmpty()) { "type must not be empty" }
  }

  constructor(
    errorType: DomErrorType,
    message: String?,
  ) : this(PREFIX + errorType.type, message)

  companion object {
    private const val PREFIX =
      "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/"
    private const val TYPE_INTERRUPTED = "android.credentials.GetCredentialException.TYPE_INTERRUPTED"
  }
}
