/*
 * Suspending contract for signing in, which yields an AccountSession, and for signing out.
 */
package art.wataa.cnc

interface AccountService {
    suspend fun signIn(username: String, password: String): AccountSession
    suspend fun signOut()
}
