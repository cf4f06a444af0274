/*
 * Renders one bitmap as a one-page PDF for the Android print framework. The framework calls
 * onLayout first, which stores the new attributes and reports a single page; onWrite depends on
 * that order, because it builds its PrintedPdfDocument from the stored attributes. The scale and
 * the alignment come from the helper's fields and from this adapter's scaleMode, and they become
 * one matrix that scales the bitmap and then shifts it inside the page's content rectangle. The
 * PDF goes to the destination descriptor, and the document and the descriptor are both closed in a
 * finally block, whether the write succeeded or failed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

final class BitmapPrintAdapter extends PrintDocumentAdapter {

    /**
     * Null until onLayout runs, and replaced on each later layout pass.
     */
    private PrintAttributes printAttributes;
    final PrintHelper helper;
    final String jobName;
    final Bitmap bitmap;
    final int scaleMode;

    BitmapPrintAdapter(PrintHelper printHelper, String jobName, Bitmap bitmap, int scaleMode) {
        this.helper = printHelper;
        this.jobName = jobName;
        this.bitmap = bitmap;
        this.scaleMode = scaleMode;
    }

    @Override
    public final void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback layoutResultCallback, Bundle metaData) {
        printAttributes = newPrintAttributes;
        // Content type 1 is the framework's photo type. The layout counts as changed only when the
        // new attributes differ from the old ones, which lets the framework skip a rewrite when
        // nothing changed.
        layoutResultCallback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName).setContentType(1).setPageCount(1).build(), !newPrintAttributes.equals(oldPrintAttributes));
    }

    @Override
    public final void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
        PrintedPdfDocument printedPdfDocument = new PrintedPdfDocument(helper.context, printAttributes);
        try {
            PdfDocument.Page page = printedPdfDocument.startPage(1);
            RectF contentRect = new RectF(page.getInfo().getContentRect());
            PrintHelper printHelper = helper;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int scaleMode = this.scaleMode;
            Matrix matrix = new Matrix();
            // scale mode 2 fills the page, 1 fits it, 3 fits it and applies the helper's factor
            float scale = contentRect.width() / ((float) width);
            if (scaleMode == 2) {
                scale = Math.max(scale, contentRect.height() / ((float) height));
            } else if (scaleMode == 1) {
                scale = Math.min(scale, contentRect.height() / ((float) height));
            } else if (scaleMode == 3) {
                scale = printHelper.scaleFactor * Math.min(scale, contentRect.height() / ((float) height));
            }
            // The scale is applied before the translate, so dx and dy below, which are already in
            // scaled units, are not scaled a second time.
            matrix.postScale(scale, scale);
            // alignment 1 is start, 2 is center, 3 is end
            float dy = 0.0f;
            float dx = 0.0f;
            if (printHelper.horizontalAlignment == 1) {
                dx = 0.0f;
            } else if (printHelper.horizontalAlignment == 2) {
                // Centering in the fill example: (500 - 1000*0.7)/2 = -100, so the 200 px of
                // overflow is split evenly, 100 px on each side. In the fit example, (500 - 500)/2
                // = 0.
                dx = (contentRect.width() - (((float) width) * scale)) / 2.0f;
            } else if (printHelper.horizontalAlignment == 3) {
                dx = contentRect.width() - (((float) width) * scale);
            }
            if (printHelper.verticalAlignment == 1) {
                dy = 0.0f;
            } else if (printHelper.verticalAlignment == 2) {
                dy = (contentRect.height() - (scale * ((float) height))) / 2.0f;
            } else if (printHelper.verticalAlignment == 3) {
                dy = contentRect.height() - (scale * ((float) height));
            }
            matrix.postTranslate(dx, dy);
            // A null paint draws the bitmap with default settings.
            page.getCanvas().drawBitmap(bitmap, matrix, null);
            printedPdfDocument.finishPage(page);
            try {
                printedPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                // The document always has exactly one page, so every page is reported as written,
                // whatever ranges were requested.
                writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                Log.e("PrintHelperKitkat", "Error writing printed content", e);
                // The failure carries no message; the cause goes only to the log.
                writeResultCallback.onWriteFailed(null);
            }
        } finally {
            // This also runs when an exception other than IOException escapes. An error while
            // closing the descriptor is ignored.
            printedPdfDocument.close();
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
