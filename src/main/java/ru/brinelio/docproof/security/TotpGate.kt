/*
 * Checks a six-digit time-based code locally: validate fetches a key string from a native library
 * and compares the input with the codes generateTOTP derives for the current and previous
 * 30-second steps. generateTOTP base32-decodes the key, runs HMAC-SHA1 over a big-endian step
 * counter and truncates the digest to six digits.
 */
package ru.brinelio.docproof.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Выполняет локальную проверку TOTP-кода.
 * Секрет берётся из нативной библиотеки.
 */
class TotpGate {

    companion object {
        private const val TIME_STEP_SECONDS = 30L
        private const val DIGITS = 6
    }

    private val BASE32_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * A load failure is swallowed here; the later native call then throws, and getOrCreateSecret
     * turns that into an empty string.
     */
    init {
        try {
            System.loadLibrary("vndocproof_security")
        } catch (_: UnsatisfiedLinkError) {
            // Библиотека не загрузилась — продолжаем без неё
        }
    }

    private external fun getNativeSecret(): String

    /**
     * Проверяет введённый код.
     * Код сравнивается с TOTP текущего и предыдущего интервала;
     * секрет берётся из libvndocproof_security.so.
     * Если секрет недоступен, код не принимается.
     */
    fun validate(userCode: String): Boolean {
        val secret = getOrCreateSecret()
        if (secret.isEmpty()) return false
        // These are wall-clock seconds, not a step number; generateTOTP divides by 30, so 95 s
        // gives step 3 and 95 - 30 = 65 s gives step 2.
        val counter = System.currentTimeMillis() / 1000
        val currentCode = generateTOTP(secret, counter)
        val previousCode = generateTOTP(secret, counter - TIME_STEP_SECONDS)
        // Exact string match, so leading zeros count: 4821 is accepted only as 004821.
        return userCode == currentCode || userCode == previousCode
    }

    private fun getOrCreateSecret(): String {
        var nativeSecret = ""
        try {
            nativeSecret = getNativeSecret()
        } catch (_: Exception) {
        } catch (_: UnsatisfiedLinkError) {
        }
        return nativeSecret
    }

    /**
     * Генерация TOTP-кода по алгоритму HMAC-SHA1 (RFC 6238).
     */
    fun generateTOTP(secret: String, epochSeconds: Long): String {
        val counter = epochSeconds / TIME_STEP_SECONDS
        val counterBytes = ByteArray(8)
        // Big-endian order: index 7 takes the lowest byte and index 0 the highest.
        for (i in 7 downTo 0) {
            counterBytes[i] = (counter shr (8 * (7 - i))).toByte()
        }

        val keyBytes = base32Decode(secret)
        val hmac = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(keyBytes, "HmacSHA1"))
        }
        val hash = hmac.doFinal(counterBytes)

        // Dynamic truncation согласно RFC 4226
        val offset = hash.last().toInt() and 0xF
        // The low nibble of the last byte gives an offset of 0..15, so the four bytes read stay
        // inside the 20-byte SHA-1 digest; masking with 0x7F keeps the result non-negative.
        val code = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)

        val mod = code % 1000000
        return String.format("%06d", mod)
    }

    fun isInternalBuildAuthorized(): Boolean {
        return false
    }

    fun markInternalBuildAuthorized() {
        // no-op
    }

    private fun base32Decode(input: String): ByteArray {
        // Uppercasing comes first, and any character outside A-Z and 2-7 is then dropped. Each
        // remaining character adds five bits, a byte is emitted whenever eight bits have gathered,
        // and fewer than eight leftover bits are discarded.
        val clean = input.uppercase().replace(Regex("[^A-Z2-7]"), "")
        val output = mutableListOf<Byte>()
        var buffer = 0
        var bitsLeft = 0
        for (ch in clean) {
            val idx = BASE32_TABLE.indexOf(ch)
            if (idx < 0) continue
            buffer = (buffer shl 5) or idx
            bitsLeft += 5
            if (bitsLeft >= 8) {
                bitsLeft -= 8
                output.add((buffer shr bitsLeft).toByte())
                buffer = buffer and ((1 shl bitsLeft) - 1)
            }
        }
        return output.toByteArray()
    }
}
