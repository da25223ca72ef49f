package it.fensario.tsmed;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints totalpages pages sized to the media chosen in the print dialog.
 */
public class MyPrintDocumentAdapter extends PrintDocumentAdapter {

    private int pageHeight;
    private int pageWidth;
    public PdfDocument myPdfDocument;
    /**
     * onLayout reports failure when this is zero or less.
     */
    public int totalpages = 4;
    Context context;

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        // Create a new PdfDocument with the requested page attributes
        myPdfDocument = new PrintedPdfDocument(context, newAttributes);

        // Page size in points (1/72 inch), from the media size in mils
        pageHeight = newAttributes.getMediaSize().getHeightMils() / 1000 * 72;
        // Dividing by 1000 first drops the fractional inch. An A4 width of 8270 mils gives 8 * 72
        // = 576 points rather than 595; the height line above behaves the same.
        pageWidth = newAttributes.getMediaSize().getWidthMils() / 1000 * 72;

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        if (totalpages > 0) {
            // Return print information to print framework
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(totalpages)
                    .build();
            // Content layout reflow is complete
            callback.onLayoutFinished(info, true);
        } else {
            // Otherwise report an error to the print framework
            callback.onLayoutFailed("Page count is zero.");
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        // Iterate over each page of the document,
        // check if it's in the output range.
        for (int i = 0; i < totalpages; i++) {
            // Page indexes are zero-based and are written only when a requested range covers them.
            if (pageInRange(pageRanges, i)) {
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                        pageHeight, i).create();

                // Create a new page from the PageInfo
                PdfDocument.Page page = myPdfDocument.startPage(newPage);

                // Check for cancellation
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    // The document is closed and cleared on cancel, so another onWrite needs a
                    // fresh onLayout first.
                    myPdfDocument.close();
                    myPdfDocument = null;
                    return;
                }

                // Rendering is complete, so page can be finalized.
                myPdfDocument.finishPage(page);
            }
        }

        // Write PDF document to file
        try {
            myPdfDocument.writeTo(new FileOutputStream(
                    destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Runs after both success and failure. onWriteFinished is reached only when writeTo
            // succeeded.
            myPdfDocument.close();
            myPdfDocument = null;
        }

        callback.onWriteFinished(pageRanges);

    }

    /**
     * Ranges are inclusive at both ends. An empty array matches no page.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart()) &&
                    (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }
}
