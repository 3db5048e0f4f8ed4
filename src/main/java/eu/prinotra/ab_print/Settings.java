/*
 * Holds the user's print settings and reads or writes them in a Preferences node under fixed keys.
 * These are the printer name, the alignment, the horizontal offset and the ASPA and XML2FS
 * integration options.
 */
package eu.prinotra.ab_print;

import java.lang.invoke.MethodHandles;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings
{
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public		 String			printer;
	public		 AlignType		align;
	public		 double			offset;

	public final ASPAIntegration	aspa;
	public final XML2FS				xml2fs;
	
	Settings()
	{
		printer = "";
		align   = AlignType.CENTER;
		offset  = 0.;
		aspa    = new ASPAIntegration();
		xml2fs  = new XML2FS();
	}
	
	Settings(final Preferences prefs)
	{
		aspa   = new ASPAIntegration();
		xml2fs = new XML2FS();
		load(prefs);
	}
	
	/**
	 * Copies printer, align and offset, but the copy shares the same aspa and xml2fs objects with
	 * the original, so setting their fields changes both.
	 */
	Settings(final Settings settings) {
		printer = settings.printer;
		align   = settings.align;
		offset  = settings.offset;
		aspa    = settings.aspa;
		xml2fs  = settings.xml2fs;
	}

	public void load(final Preferences prefs)
	{
		printer = prefs.get("printerName", "");
		offset  = prefs.getDouble("leftOffset", 0.);
		// Alignment is stored only as the centerAlign flag: CENTER saves true, and any other value
		// saves false and loads back as LEFT.
		boolean center = prefs.getBoolean("centerAlign", true);
		if(center)
			align = AlignType.CENTER;
		else
			align = AlignType.LEFT;

		aspa.enabled   = prefs.getBoolean("aspa.enabled", false);
		aspa.outputDir = prefs.get("aspa.outputDir", System.getProperty("user.dir"));
		
		xml2fs.enabled   = prefs.getBoolean("xml2fs.enabled", false);
		xml2fs.outputDir = prefs.get("xml2fs.outputDir", System.getProperty("user.dir"));
	}
	
	public boolean save(final Preferences prefs)
	{
		prefs.put("printerName", printer);
		prefs.putDouble("leftOffset", offset);
		if(align == AlignType.CENTER)
			prefs.putBoolean("centerAlign", true);
		else
			prefs.putBoolean("centerAlign", false);
		
		prefs.putBoolean("aspa.enabled", aspa.enabled);
		prefs.put("aspa.outputDir", aspa.outputDir);

		prefs.putBoolean("xml2fs.enabled", xml2fs.enabled);
		prefs.put("xml2fs.outputDir", xml2fs.outputDir);
		
		// The values are already in the node before the flush; if the flush fails, the error is
		// logged and false is returned.
		try {
			prefs.flush();
			return true;
		} catch(Exception e) {
			logger.error("persisting application preferences", e);
			return false;
		}
	}
}
