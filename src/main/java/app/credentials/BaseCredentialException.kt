/*
 * Base exception that hands its message, converted to String, to Exception.
 */
package app.credentials

abstract class BaseCredentialException(message: CharSequence?, type: String) :
  Exception(message?.toString()) {
}
