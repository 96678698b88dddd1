/*
 * Immutable value holding an account id and its expiry, both kept as unparsed strings.
 */
package art.wataa.cnc

data class AccountSession(
    val accountId: String,
    val expiresAt: String
)
