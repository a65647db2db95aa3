package app.vpn

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Opens the encrypted config (/vpnr_config2.enc): standard Base64 of a 12-byte IV followed by the
 * AES-GCM ciphertext and its 128-bit tag; the key is SHA-256 of "vpnr-config-v2". Throws when the
 * text is not such a message.
 */
object KeyMaterial {
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("vpnr-config-v2".toByteArray(Charsets.UTF_8)), "AES")

    fun decrypt(encrypted: String): String {
        val bytes = Base64.getDecoder().decode(encrypted.trim())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }
}
