package app.pdf

/**
 * A document to export; title names the suggested file.
 */
class PdfExportRequest(val title: String)
