package app.pdf

/**
 * The more button's placeholder action: MoreClickListener replaces the listener it is set on.
 */
class MoreAction : () -> Unit {
    override fun invoke() {}
}
