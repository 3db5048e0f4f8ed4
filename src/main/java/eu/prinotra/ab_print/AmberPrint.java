/*
 * Exposes a REST API for a print station. It reads and changes persisted settings, checks printer
 * readiness, prints uploaded PDF documents, and passes XML files and cash operations to the export
 * integrations configured in the settings. One singleton instance keeps the current print service,
 * settings and printer status in volatile fields. refresh re-resolves the print service from the
 * settings and rebuilds the status; it runs at construction, after each settings change and on
 * explicit refresh requests. Errors reach the client as plain-text HTTP responses, either returned
 * directly or thrown as WebApplicationException.
 */
package eu.prinotra.ab_print;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.FileAlreadyExistsException;
import java.util.Arrays;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.inject.Singleton;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Scaling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/amberbet-print")
@Singleton
public class AmberPrint {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final Preferences prefs;
	private final Machine machine;
	/**
	 * Null when the named printer is not found or the system has no default; the endpoints that
	 * query or print through it check for null first.
	 */
	private volatile PrintService psvc;
	private volatile Settings settings;
	private volatile PrinterStatus status;

	public AmberPrint(Preferences prefs, Machine m) {
		this.prefs = prefs;
		this.machine = m;
		this.settings = new Settings(prefs);
		refresh();
	}

	private void refresh() {
		// An empty printer name means the system default printer; any other name is looked up as a
		// named service.
		if (settings.printer.isEmpty()) {
			this.psvc = PrintServiceLookup.lookupDefaultPrintService();
		} else {
			this.psvc = Util.printService(settings.printer);
		}
		this.status = new PrinterStatus(this.psvc);
	}

	public String activePrinter() {
		return this.status.printer;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public FullState FullState() {
		refresh();
		return new FullState(this.status, this.settings, Util.printers(), this.machine);
	}

	@Path("/settings")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Settings Settings() {
		return this.settings;
	}

	@Path("/settings")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Settings SettingsUpdate(Settings sett) {
		String[] printers = Util.printers();
		// An empty name is accepted unchecked and stands for the system default; any other name
		// must match one of the currently installed printers.
		if (sett.printer.length() > 0 && !Arrays.asList(printers).contains(sett.printer)) {
			throw new WebApplicationException(Response.status(400).entity("Invalid printer name").type(MediaType.TEXT_PLAIN).build());
		}
		// The in-memory settings are replaced only when save reports success; refresh still runs,
		// and the current settings are returned either way.
		if (sett.save(this.prefs)) {
			this.settings = sett;
		}
		refresh();
		return this.settings;
	}

	@Path("/settings")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Settings SettingsReset() {
		// Resets to the defaults from the no-argument constructor and persists them; the save
		// result is not checked here.
		this.settings = new Settings();
		this.settings.save(this.prefs);
		refresh();
		return this.settings;
	}

	@Path("/check")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response Check() {
		// With XML export enabled the printer is not needed, so the check succeeds without
		// inspecting it.
		if (settings.xml2fs.enabled) return Response.noContent().build();
		if (psvc == null) {
			return Response.status(500).entity("No printers available on the system").type(MediaType.TEXT_PLAIN).build();
		}
		if (!Util.printerAcceptingJobs(psvc)) {
			return Response.status(500).entity("Printer is not accepting new jobs").type(MediaType.TEXT_PLAIN).build();
		}
		// Platform-level check that runs after the Java print service check; both must pass for a
		// 204.
		if (!NativeSpooler.PrinterAvailable(psvc.getName())) {
			return Response.status(500).entity("Printer is not accepting new jobs (native check)").type(MediaType.TEXT_PLAIN).build();
		}
		return Response.noContent().build();
	}

	@Path("/status")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public PrinterStatus Status() {
		if (psvc == null) {
			throw new WebApplicationException(Response.status(500).entity("No printers available on the system").type(MediaType.TEXT_PLAIN).build());
		}
		// Availability is recomputed on each call and written into the shared status object before
		// it is returned.
		status.available = Util.printerAcceptingJobs(psvc) && NativeSpooler.PrinterAvailable(psvc.getName());
		return status;
	}

	@Path("/status/refresh")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public PrinterStatus Refresh() {
		refresh();
		// Re-resolving the printer first means the status reflects the current settings and
		// installed printers.
		return Status();
	}

	/**
	 * The path pattern accepts a single segment ending in .xml, so the name cannot contain a
	 * slash.
	 */
	@Path("/xml2fs/{filename: [^/]+\\.xml}")
	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	public Response StoreXMLFile(@PathParam("filename") String fileName, InputStream input) {
		// With export disabled the body is ignored and 204 is still returned.
		if (settings.xml2fs.enabled) {
			try {
				settings.xml2fs.Store(fileName, input);
			} catch (FileAlreadyExistsException e) {
				throw new WebApplicationException(Response.status(409).entity(fileName + " already exists").type(MediaType.TEXT_PLAIN).build());
			} catch (Exception e) {
				logger.error("exporting XML document via XML2FS", e);
				throw new WebApplicationException(Response.status(500).entity(e.toString()).type(MediaType.TEXT_PLAIN).build());
			}
		}
		return Response.noContent().build();
	}

	@Path("/cash-op")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response CashOpHook(final CashOperation op) {
		// These field checks run before any integration; here the currency only has to be three
		// characters long, while the ASPA export accepts only EUR.
		if (op.type == null)  return Response.status(400).entity("field \"type\" can not be empty").type(MediaType.TEXT_PLAIN).build();
		if (op.currency == null) return Response.status(400).entity("field \"currency\" can not be empty").type(MediaType.TEXT_PLAIN).build();
		if (op.currency.length() != 3) return Response.status(400).entity("field \"currency\" has invalid value").type(MediaType.TEXT_PLAIN).build();
		if (op.amount == null) return Response.status(400).entity("field \"amount\" can not be empty").type(MediaType.TEXT_PLAIN).build();
		if (op.timestamp == null) return Response.status(400).entity("field \"timestamp\" can not be empty").type(MediaType.TEXT_PLAIN).build();

		if (settings.aspa.enabled) {
			String error;
			try {
				error = settings.aspa.CreateCashOp(op);
			} catch (Exception e) {
				logger.error("exporting XML document", e);
				throw new WebApplicationException(Response.status(500).entity(e.toString()).type(MediaType.TEXT_PLAIN).build());
			}
			// A non-null string from CreateCashOp is a validation message and becomes a 400
			// response.
			if (error != null) {
				return Response.status(400).entity(error).type(MediaType.TEXT_PLAIN).build();
			}
		}

		return Response.noContent().build();
	}

	@Path("/print")
	@POST
	@Consumes("application/octet-stream")
	public Response PrintPdf(InputStream input) {
		if (psvc == null) {
			throw new WebApplicationException(Response.status(500).entity("No printers available on the system").type(MediaType.TEXT_PLAIN).build());
		}

		final PDDocument pdf;
		try {
			// load document from input stream
			pdf = PDDocument.load(input);
		} catch (Exception e) {
			throw new WebApplicationException(Response.status(400).entity("error loading document: " + e.toString()).type(MediaType.TEXT_PLAIN).build());
		}

		// printer's default printable area; offset is converted from millimetres to points
		MediaPrintableArea mpa = (MediaPrintableArea) psvc.getDefaultAttributeValue(MediaPrintableArea.class);
		// Pages print at actual size with the configured alignment; the same default printable
		// area goes to the printable and, below, into the job attributes.
		Doc doc = new SimpleDoc(new PDFPrintable(pdf, mpa, Scaling.ACTUAL_SIZE, settings.align, settings.offset * Util.mm2px), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		DocPrintJob job = psvc.createPrintJob();
		PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
		// The job name carries the current epoch milliseconds, so separate jobs get distinct names
		// in the spooler.
		attrs.add(new JobName("ab-print-" + new Date().getTime(), null));
		attrs.add(mpa);

		try {
			job.print(doc, attrs);
		} catch (Exception e) {
			logger.error("printing pdf document", e);
			// The document is closed quietly here, so the print error, not a close error, is what
			// gets reported.
			IOUtils.closeQuietly(pdf);
			throw new WebApplicationException(Response.status(500).entity("error printing: " + e.toString()).type(MediaType.TEXT_PLAIN).build());
		}

		try {
			pdf.close();
		} catch (Exception e) {
			logger.error("closing pdf document", e);
			throw new WebApplicationException(Response.status(400).entity("error closing document: " + e.toString()).type(MediaType.TEXT_PLAIN).build());
		}
		return Response.noContent().build();
	}

}
