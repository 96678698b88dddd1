/*
 * Wraps cncAppOpen as a function object that always passes the same pageName state holder.
 */
package art.wataa.cnc

import androidx.compose.runtime.MutableState

private class CncAppOpenPage(
    private val pageName: MutableState<String?>,
) : (Page) -> Unit {
    override fun invoke(page: Page) {
        cncAppOpen(pageName, page)
    }
}

private fun cncAppOpen(pageName: MutableState<String?>, page: Page) {
    pageName.value = page.name
}
