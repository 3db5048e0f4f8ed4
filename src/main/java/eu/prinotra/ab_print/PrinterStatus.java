/*
 * Snapshot of one print service: whether it is available, its name, its resolution, and its page
 * and printable areas as reported by Util.
 */
package eu.prinotra.ab_print;

import javax.print.PrintService;

public class PrinterStatus
{
	public volatile boolean		available;
	public			 String		printer;
	public			 DPI		dpi;
	public			 PageBox	pageArea;
	public			 PageBox	printableArea;
		
	public PrinterStatus() { }
	
	public PrinterStatus(PrintService ps)
	{
		available = false;
		printer   = "";
		
		// With a null service, available stays false and printer stays empty; the Util calls still
		// run and give a null DPI and empty PageBoxes.
		if(ps != null) {
			available = Util.printerAcceptingJobs(ps) && NativeSpooler.PrinterAvailable(ps.getName());
			printer   = ps.getName();
		}
		dpi         = Util.printerDPI(ps);
		pageArea    = Util.pageArea(ps);
		printableArea = Util.printableArea(ps);
	}
}
