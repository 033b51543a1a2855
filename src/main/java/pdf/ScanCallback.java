package pdf;

/**
 * Screens that ask PdfReportTask for a report PDF: onPdfCreated gets the saved PDF's path, or a
 * text starting with "ERROR" when the render failed.
 */
public interface ScanCallback {
    void onPdfCreated(String path);
}
