package app.pdf

/**
 * Kind 0: the scrubber was let go. Kind 1: the next-page button. Any other kind: a zoom or pan
 * settled, so the detail tiles are brought up to date.
 */
class ScrollAction(private val view: PdfView, private val kind: Int) : () -> Unit {
    override fun invoke() = when (kind) {
        0 -> view.refreshUi()
        1 -> view.turnPage(1)
        else -> view.scheduleUpdate()
    }
}
