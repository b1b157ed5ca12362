package app.pdf

/**
 * A rectangle in float pixels, as left, top, right, bottom.
 */
class PageBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
