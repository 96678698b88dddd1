/*
 * An IOException subtype that carries an integer status and no message or cause.
 */
package art.wataa.cnc

import java.io.IOException

class AccountHttpException(val status: Int) : IOException()
