/*
 * Holds a username with its token; it is a plain class, so equality compares identity.
 */
package art.wataa.cnc

class SignedInAccount(val username: String, val token: String)
