/*
 * Holds Compose snapshot state, so composables reading these properties recompose when they
 * change.
 */
package art.wataa.cnc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AccountState {
    var session by mutableStateOf<SignedInAccount?>(null)
    /**
     * The nullable Boolean gives three states, so null stays distinct from false.
     */
    var aiEnabled by mutableStateOf<Boolean?>(null)
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
}
