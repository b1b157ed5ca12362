package app.pdf

/**
 * How a PdfView shows its document. themeScheme is the app's colour mode ("dark", "light", or
 * anything else to follow the system); nightMode ("on", "system", "off") inverts the pages;
 * startPage is 1-based; appName names the document in share, print and save.
 */
class ReaderOptions(
    val scrollMode: String,
    val nightMode: String,
    val themeScheme: String,
    val rememberPage: Boolean,
    val showToolbar: Boolean,
    val showPageIndicator: Boolean,
    val fastScroll: Boolean,
    val zoomEnabled: Boolean,
    val bookmarks: Boolean,
    val allowExport: Boolean,
    val startPage: Int,
    val accentColor: Int,
    val appName: String,
)
