/*
 * Holds the knowledge screen's state as Compose mutableStateOf delegates, so any write, such as
 * KnowledgeImportTask updating files or messages, triggers recomposition of whatever reads it.
 */
package art.wataa.cnc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class KnowledgeState(initialFiles: List<LadderFile>) {
    var files by mutableStateOf(initialFiles)
    var selected by mutableStateOf<LadderFile?>(null)
    var cloudSelection by mutableStateOf<CloudDocument?>(null)
    var question by mutableStateOf("")
    var answer by mutableStateOf<String?>(null)
    var importMessage by mutableStateOf<String?>(null)
    var aiMessage by mutableStateOf<String?>(null)
    /**
     * Only cleared by KnowledgeImportTask once an import finishes, whatever its outcome.
     */
    var importing by mutableStateOf(false)
    var asking by mutableStateOf(false)
}
