/*
 * Adapts a PDFBox document to java.awt.print so a PrinterJob can print it page by page. For each
 * page index, print fits the page's rotated crop box into the printable area and renders it onto
 * the printer's Graphics with PDFRenderer. The printable area comes from the MediaPrintableArea
 * given to the constructor when present, otherwise from the PageFormat. Scaling sets how the page
 * is sized, AlignType sets its horizontal position, and offset adds a further shift along x.
 */
package eu.prinotra.ab_print;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterIOException;
import java.io.IOException;

import javax.print.attribute.standard.MediaPrintableArea;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Scaling;
import org.apache.pdfbox.rendering.PDFRenderer;

public final class PDFPrintable implements Printable
{
	private final PDDocument   document;
	private final PDFRenderer  renderer;
    private final Scaling      scaling;
    private final AlignType    align;
    /**
     * Added to the x position for both alignments, in the same units as the imageable area.
     */
    private final double       offset;
    private final MediaPrintableArea pa;

    public PDFPrintable(PDDocument document, MediaPrintableArea pa, Scaling scaling, AlignType align, double offset)
    {
        this.document   = document;
        this.renderer   = new PDFRenderer(document);        
        this.scaling    = scaling;
        this.align      = align;
        this.offset     = offset;
        this.pa         = pa;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
    {
        // Returning NO_SUCH_PAGE past the last page tells the print job that the document has
        // ended.
        if (pageIndex < 0 || pageIndex >= document.getNumberOfPages())
        {
            return NO_SUCH_PAGE;
        }
        
        try {
            Graphics2D graphics2D = (Graphics2D)graphics;
            // Get mediabox/cropbox
            PDPage page = document.getPage(pageIndex);
            PDRectangle mediaBox = getRotatedCropBox(page);

            double imageableX, imageableY;
            double imageableWidth, imageableHeight;
            if(this.pa != null) {
                // MediaPrintableArea gives inches; multiplying by 72 converts them to points, so
                // an x of 0.25 in becomes 18.
                float[] area = pa.getPrintableArea(MediaPrintableArea.INCH);
                imageableX = area[0]*72;
                imageableY = area[1]*72;
                imageableWidth  = area[2]*72;
                imageableHeight = area[3]*72;
            } else {
                imageableX = pageFormat.getImageableX();
                imageableY = pageFormat.getImageableY();
                imageableWidth  = pageFormat.getImageableWidth();
                imageableHeight = pageFormat.getImageableHeight();
            }
            double width  = mediaBox.getWidth();
            double height = mediaBox.getHeight();
            double xoffset = 0., yoffset = 0., scale = 1.;

            double xscale = imageableWidth / width;
            double yscale = imageableHeight / height;
            // The smaller ratio keeps the whole page inside the area. For a 595 by 842 page in a
            // 576 by 756 area, xscale is about 0.968 and yscale about 0.898, so pageScale is
            // 0.898.
            double pageScale = Math.min(xscale, yscale);
            
            // ACTUAL_SIZE keeps a scale of 1, SHRINK_TO_FIT only scales down, STRETCH_TO_FIT only
            // scales up, and any other value uses pageScale.
            switch (scaling) {
            case ACTUAL_SIZE:
                break;
            case SHRINK_TO_FIT:
                if (pageScale < 1) {
                    scale = pageScale;
                }
                break;
            case STRETCH_TO_FIT:
                if (pageScale > 1) {
                    scale = pageScale;
                }
                break;
            default:
                scale = pageScale;
                break;
            }
            graphics2D.translate(imageableX, imageableY);

            switch(align) {
            case CENTER:
                // Centres the scaled width in the area. With the numbers above, 595 × 0.898 ≈
                // 534.2, so xoffset ≈ (576 − 534.2) / 2 ≈ 20.9, plus offset. yoffset stays 0, so
                // the page always starts at the top of the area.
                xoffset = (imageableWidth - (width * scale)) / 2. + offset;
                break;
            case LEFT:
            default:
            	xoffset = offset;
            }
            
            graphics2D.translate(xoffset, yoffset);
            graphics2D.setBackground(Color.WHITE);
            renderer.renderPageToGraphics(pageIndex, graphics2D, (float) scale);
            return PAGE_EXISTS;
        } catch (IOException e) {
            throw new PrinterIOException(e);
        }
    }

    /**
     * Returns the cropbox, with rotation applied.
     */
    static PDRectangle getRotatedCropBox(PDPage page)
    {
        // For quarter-turn rotations, the corner coordinates and the width and height are swapped
        // so the box matches the page as printed, which the scale calculation needs. Rotations of
        // 0 and 180 degrees return the crop box unchanged.
        PDRectangle cropBox = page.getCropBox();
        int rotationAngle = page.getRotation();
        if (rotationAngle == 90 || rotationAngle == 270)
        {
            return new PDRectangle(cropBox.getLowerLeftY(), cropBox.getLowerLeftX(), 
                                   cropBox.getHeight(), cropBox.getWidth());
        }
        return cropBox;
    }
}
