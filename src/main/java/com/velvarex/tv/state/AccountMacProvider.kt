package com.velvarex.tv.state

/**
 * Callers receive this as a plain `() -> String?` and must handle the null it always returns.
 */
internal object AccountMacProvider : () -> String? {
    // Never supplies an account MAC.
    override fun invoke(): String? = null
}
