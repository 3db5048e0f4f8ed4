/*
 * Static helpers over the Java print service lookup. They list printers by name, find one by name,
 * and read its resolution, printable area, page size and whether it accepts jobs, with a null
 * service mapped to an empty result.
 */
package eu.prinotra.ab_print;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;

public class Util
{
	/**
	 * Based on 72 points per inch and 25.4 mm per inch: 1 mm is about 2.835 points, and a
	 * 595-point page width is about 209.9 mm.
	 */
	public static final double mm2px = 72/25.4;
	public static final double px2mm = 25.4/72;

	public static String[] printers()
	{
		final PrintService[] svcs = PrintServiceLookup.lookupPrintServices(null, null);
		String[] printers = new String[svcs.length];

		for(int i = 0; i < svcs.length; ++i)
			printers[i] = svcs[i].getName();
		
		return printers;
	}
	
	public static PrintService printService(String printer)
	{
		final PrintService[] svcs = PrintServiceLookup.lookupPrintServices(null, null);
		
		// Names must match exactly; the first match wins, and null means no service has that name.
		for(PrintService svc : svcs)
			if(svc.getName().equals(printer))
				return svc;
		
		return null;
	}
	
	public static DPI printerDPI(PrintService ps)
	{
		if(ps == null) return null;
		
		PrinterResolution r = (PrinterResolution)
				ps.getDefaultAttributeValue(PrinterResolution.class);
		
		if(r != null) {
			int[] dpiArray = r.getResolution(PrinterResolution.DPI);
			return new DPI(dpiArray[0], dpiArray[1]);
		}
		// A service with no default resolution yields DPI(0,0), while a null service yields null.
		return new DPI(0,0);
	}
	
	public static PageBox printableArea(PrintService ps)
	{
		if(ps == null)
			return new PageBox();

		MediaPrintableArea pa = (MediaPrintableArea)
				ps.getDefaultAttributeValue(MediaPrintableArea.class);

		if(pa == null)
			return new PageBox();
		
		// Returned as x, y, width and height in millimetres.
		final float[] area = pa.getPrintableArea(MediaPrintableArea.MM);
		return new PageBox(area[0], area[1], area[2], area[3]);
	}
	
	public static PageBox pageArea(PrintService ps)
	{
		if(ps == null)
			return new PageBox();

		// The default page of a job bound to this service gives the sheet size in points,
		// converted to mm with the origin at 0,0. If the service cannot be set, an empty box is
		// returned.
		PrinterJob job = PrinterJob.getPrinterJob();
		try {
			job.setPrintService(ps);
		} catch (Exception e) {
			return new PageBox();
		}
		PageFormat f = job.defaultPage();
		
		return new PageBox(0.0, 0.0, f.getWidth() * px2mm, f.getHeight() * px2mm);
	}
	
	public static boolean printerAcceptingJobs(PrintService ps)
	{
		if(ps == null)
			return false;
		
		// A missing attribute compares unequal, so the printer counts as not accepting jobs.
		return (ps.getAttribute(PrinterIsAcceptingJobs.class) == PrinterIsAcceptingJobs.ACCEPTING_JOBS);
	}
}
