package app.vpn

/** A packet body over 5 MiB, which the backend does not take. */
class UploadTooLargeException : DiagnosticStorageException("upload_too_large")
