package eu.prinotra.ab_print;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;

import javax.print.attribute.standard.MediaPrintableArea;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.Scaling;
import org.junit.Test;

public class PDFPrintableTest
{
	/**
	 * A PDF of black pages of 100 by 100 points.
	 */
	static byte[] pdf(int pages) throws Exception
	{
		try(PDDocument doc = new PDDocument()) {
			for(int i = 0; i < pages; ++i) {
				PDPage page = new PDPage(new PDRectangle(100, 100));
				doc.addPage(page);
				try(PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.addRect(0, 0, 100, 100);
					s.fill();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Prints page 0 on an image of 300 by 300 points whose page format has the imageable area
	 * x 20, width 260, and returns the column where the black page starts.
	 */
	private static int left(MediaPrintableArea pa, AlignType align, double offset) throws Exception
	{
		PageFormat pf = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(300, 300);
		paper.setImageableArea(20, 0, 260, 300);
		pf.setPaper(paper);

		BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.fillRect(0, 0, 300, 300);
		try(PDDocument doc = PDDocument.load(pdf(1))) {
			PDFPrintable p = new PDFPrintable(doc, pa, Scaling.ACTUAL_SIZE, align, offset);
			assertEquals(Printable.PAGE_EXISTS, p.print(g, pf, 0));
			assertEquals(Printable.NO_SUCH_PAGE, p.print(g, pf, 1));
		}
		for(int x = 0; x < 300; ++x)
			if((img.getRGB(x, 50) & 0xff) < 128)
				return x;
		return -1;
	}

	@Test
	public void pageIsPlacedInThePrintableArea() throws Exception
	{
		// centered in the page format's area: 20 + (260 - 100) / 2, plus the offset
		assertEquals(110, left(null, AlignType.CENTER, 10));
		assertEquals(30, left(null, AlignType.LEFT, 10));
		// a given printable area (x 1 in, width 2 in) wins: 72 + (144 - 100) / 2
		assertEquals(94, left(new MediaPrintableArea(1, 0, 2, 4, MediaPrintableArea.INCH), AlignType.CENTER, 0));
	}
}
