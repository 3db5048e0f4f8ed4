/*
 * Runs a desktop print helper on the Swing event thread. It builds an AmberPrint service from
 * stored user preferences and shows a system-tray menu for choosing the printer, the alignment and
 * the integrations. It also serves that same AmberPrint instance as JAX-RS resources over HTTP on
 * port 7777 and HTTPS on port 7778 of the loopback address. Each tray action copies the current
 * Settings, changes one field, passes the copy to AmberPrint.SettingsUpdate and then rebuilds the
 * whole menu so its check marks follow the new settings. quit shuts down whichever servers were
 * started and ends the JVM.
 */
package eu.prinotra.ab_print;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.inject.Singleton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.moxy.json.MoxyJsonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Main implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	private static final String BASE_SSL_URI = "https://127.0.0.1:7778/";
	private static final String BASE_URI = "http://127.0.0.1:7777/";
	
	/**
	 * Both servers stay null until run starts them, and stay null if startup fails; quit checks
	 * each for null.
	 */
	private HttpServer serverPlaintext;
	private HttpServer serverTLS;

	private AmberPrint ab;
	/**
	 * Null when the system tray is unsupported or the icon could not be added, in which case
	 * reattachTrayMenu does nothing.
	 */
	private TrayIcon icon;

	/*
	 * convert InputStream to byte[]
	 */
	public static byte[] getBytes(InputStream is) throws IOException
	{
		byte[] buf;
		int size = 1024;
		// A ByteArrayInputStream holds all its data, so available() gives the remaining length and
		// one read fills the buffer. Other streams are drained in 1024-byte chunks until read
		// returns -1; for example, a 2500-byte stream is read as 1024, 1024 and 452 bytes.
		if (is instanceof ByteArrayInputStream) {
			size = is.available();
			buf = new byte[size];
			is.read(buf, 0, size);
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			int len;
			while ((len = is.read(buf, 0, size)) != -1)
				bos.write(buf, 0, len);
			buf = bos.toByteArray();
		}
		return buf;
	}
	
	/**
	 * Starts Grizzly HTTP server exposing JAX-RS resources defined in this
	 * application.
	 * 
	 * @return Grizzly HTTP server.
	 * @throws IOException 
	 */
	public static HttpServer startServer(String baseURL, AmberPrint ab) throws IOException
	{
		URI uri = URI.create(baseURL);
		
		// A new ResourceConfig is built on each call, but both servers register the same
		// AmberPrint instance, so HTTP and HTTPS requests share its state with the tray menu.
		ResourceConfig rc = new ResourceConfig()
				.register(MoxyJsonFeature.class)
				.register(CORSFilter.class)
				.registerInstances(ab)
				.registerInstances(new SwaggerSpec());
		
		// create and start a new instance of grizzly http server
		// exposing the Jersey application at baseURL
		switch(uri.getScheme()) {
		case "http":
			return GrizzlyHttpServerFactory.createHttpServer(uri, rc);
		case "https":
			SSLContextConfigurator sslContext = new SSLContextConfigurator();
			// The key store is loaded into memory from the server_cert.jks resource next to this
			// class.
			sslContext.setKeyStoreBytes(getBytes(Main.class.getResourceAsStream("server_cert.jks")));
			sslContext.setKeyStorePass("123456");
			// The three false flags put the engine in server mode, with client certificates
			// neither required nor requested.
			SSLEngineConfigurator sslEngine = new SSLEngineConfigurator(sslContext, false, false, false);
			return GrizzlyHttpServerFactory.createHttpServer(uri, rc, true, sslEngine);
		// Any scheme other than http or https is rejected here.
		default:
			throw new RuntimeException("unsupported URI scheme");
		}
	}

	/**
	 * Main method.
	 * 
	 * @param args
	 *            command-line arguments
	 */
	public static void main(String[] args)
	{
		// Lowers the root java.util.logging level so only warnings and errors reach the log.
		java.util.logging.Logger.getLogger("").setLevel(Level.WARNING);
		// All setup in run happens on the Swing event dispatch thread, where the tray menu and the
		// dialogs are built.
		SwingUtilities.invokeLater(new Main());
	}

	private static TrayIcon createTrayIcon() {
		// Returns null when there is no system tray or the icon cannot be added; callers treat
		// null as running without a tray.
		if (!SystemTray.isSupported()) {
			return null;
		}
	    final URL imageURL = Main.class.getResource("images/icon.png");
	    final TrayIcon icon = new TrayIcon(Toolkit.getDefaultToolkit().createImage(imageURL));
	    icon.setImageAutoSize(true);
	    final SystemTray tray = SystemTray.getSystemTray();
	    try {
	        tray.add(icon);
	        return icon;
	    } catch (AWTException e) {
	        logger.error("attaching system-tray icon", e);
	        return null;
	    }
	}

	/**
	 * Choosing a printer entry stores that printer's name; the empty name used by the first entry
	 * means the system default.
	 */
	private class PrinterItemAction implements ItemListener
	{
		private final String printer;
		private final Main main;
		
		public PrinterItemAction(String printer, Main main)
		{
			this.printer = printer;
			this.main    = main;
		}
		
		public void itemStateChanged(ItemEvent e) {
			Settings sett = new Settings(main.ab.Settings());
			sett.printer = printer;
			main.ab.SettingsUpdate(sett);
			reattachTrayMenu();
		}
	}

	private class RefreshItemAction implements ActionListener
	{
		private final Main main;
		
		public RefreshItemAction(Main main)
		{
			this.main = main;
		}

		/**
		 * Rescans printers through AmberPrint before rebuilding, so the menu lists the current set
		 * of print services.
		 */
		public void actionPerformed(ActionEvent e) {
			main.ab.Refresh();
			main.reattachTrayMenu();
		}
	}
	
	private class AlignItemAction implements ItemListener
	{
		private final AlignType align;
		private final Main main;
		
		public AlignItemAction(AlignType align, Main main)
		{
			this.align = align;
			this.main  = main;
		}
		
		public void itemStateChanged(ItemEvent e) {
			Settings sett = new Settings(main.ab.Settings());
			sett.align = align;
			main.ab.SettingsUpdate(sett);
			main.reattachTrayMenu();
		}
	}
	
	private class ASPAIntegrationToggle implements ItemListener
	{
		private final Main main;
		
		public ASPAIntegrationToggle(Main main)
		{
			this.main = main;
		}
		
		/**
		 * The item's own checked state is ignored; instead the enabled flag read from the current
		 * settings is flipped.
		 */
		public void itemStateChanged(ItemEvent e) {
			Settings sett = new Settings(main.ab.Settings());			
			if(sett.aspa.enabled) {
				sett.aspa.enabled = false;
			} else {
				sett.aspa.enabled = true;
				JFrame frame = new JFrame("ASPA output location");
				// When enabling, the stored directory is offered as the default answer.
				// JOptionPane returns null on cancel, which falls back to the working directory,
				// and the integration stays enabled.
				sett.aspa.outputDir = JOptionPane.showInputDialog(frame, "Please enter full path to the directory for output files:", sett.aspa.outputDir);
				frame.dispose();
				if(sett.aspa.outputDir == null)
					sett.aspa.outputDir = System.getProperty("user.dir");
			}
			main.ab.SettingsUpdate(sett);
			main.reattachTrayMenu();
		}
	};

	private class XML2FSIntegrationToggle implements ItemListener
	{
		private final Main main;
		
		public XML2FSIntegrationToggle(Main main)
		{
			this.main = main;
		}
		
		public void itemStateChanged(ItemEvent e) {
			Settings sett = new Settings(main.ab.Settings());			
			// Same flow as the ASPA toggle, applied to the XML2FS flag and output directory.
			if(sett.xml2fs.enabled) {
				sett.xml2fs.enabled = false;
			} else {
				sett.xml2fs.enabled = true;
				JFrame frame = new JFrame("XML files output location");
				sett.xml2fs.outputDir = JOptionPane.showInputDialog(frame, "Please enter full path to the directory for output files:", sett.xml2fs.outputDir);
				frame.dispose();
				if(sett.xml2fs.outputDir == null)
					sett.xml2fs.outputDir = System.getProperty("user.dir");
			}
			main.ab.SettingsUpdate(sett);
			main.reattachTrayMenu();
		}
	};
	
	private void reattachTrayMenu()
	{
		if(icon == null) return;
        
		Settings sett = ab.Settings();

		// A fresh PopupMenu is built on every call and replaces the old one, so each check mark
		// reflects the settings at this moment.
		final PopupMenu popup = new PopupMenu(); 

        final MenuItem					refreshItem;
        final MenuItem					exitItem;
        CheckboxMenuItem				printerItem;
        final Menu						integrationsmenu;
        final CheckboxMenuItem			aspaIntegrationItem;
        final CheckboxMenuItem			xml2fsIntegrationItem;

        refreshItem = new MenuItem("Rescan printers");
        exitItem    = new MenuItem("Exit");
        
        popup.add(refreshItem);
        // An AWT menu item labelled "-" is shown as a separator.
        popup.add(new MenuItem("-"));

        // Checked when no printer name is stored, that is, when the stored printer is the empty
        // string.
        printerItem = new CheckboxMenuItem("Use system default printer", sett.printer.isEmpty());
        printerItem.addItemListener(new PrinterItemAction("", this));
        popup.add(printerItem);
        
        // One entry per print service found by the lookup; only the entry whose name equals the
        // stored printer is checked.
        for(String printer: Util.printers()) {
        	printerItem = new CheckboxMenuItem(printer, printer.equals(sett.printer));
        	printerItem.addItemListener(new PrinterItemAction(printer, this));
        	popup.add(printerItem);
        }
        popup.add(new MenuItem("-"));
        
        Menu m = new Menu("Align");
        {
    		CheckboxMenuItem leftItem;
    		leftItem = new CheckboxMenuItem("Left", sett.align == AlignType.LEFT);
    		leftItem.addItemListener(new AlignItemAction(AlignType.LEFT, this));
    		m.add(leftItem);
    		
    		CheckboxMenuItem centerItem;
    		centerItem = new CheckboxMenuItem("Center", sett.align == AlignType.CENTER);
    		centerItem.addItemListener(new AlignItemAction(AlignType.CENTER, this));
    		m.add(centerItem);
    	}
        popup.add(m);
        popup.add(new MenuItem("-"));
        
        integrationsmenu = new Menu("Integrations");
        {
        	aspaIntegrationItem = new CheckboxMenuItem("ASPA", sett.aspa.enabled);
        	aspaIntegrationItem.addItemListener(new ASPAIntegrationToggle(this));
        	integrationsmenu.add(aspaIntegrationItem);

        	xml2fsIntegrationItem = new CheckboxMenuItem("XML2FS", sett.xml2fs.enabled);
        	xml2fsIntegrationItem.addItemListener(new XML2FSIntegrationToggle(this));
        	integrationsmenu.add(xml2fsIntegrationItem);
        }
        popup.add(integrationsmenu);
        popup.add(new MenuItem("-"));
        popup.add(exitItem);
        
        exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quit();
			}
        });
        refreshItem.addActionListener(new RefreshItemAction(this));

        icon.setPopupMenu(popup);
        // The tooltip names the printer returned by activePrinter, or says none exists when it
        // returns null.
        if(ab.activePrinter() == null)
        	icon.setToolTip("No printers available on the system");
        else
        	icon.setToolTip("Using \"" + ab.activePrinter() + "\" printer");
	}
	
	public void quit()
	{
		// Either server may be null if startup stopped part way; shutdownNow stops a server
		// without waiting for open requests.
		if(serverPlaintext != null) serverPlaintext.shutdownNow();
		if(serverTLS       != null) serverTLS.shutdownNow();
		System.exit(0);
	}

	@Override
	public void run() {

		// Installed first, so exceptions thrown later on any thread that has no handler of its own
		// reach ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		
		final Preferences prefs = Preferences.userNodeForPackage(Main.class);
		final Machine     m     = Machine.getInstance();
        
		// AmberPrint and the icon must both exist before the menu is built: reattachTrayMenu reads
		// the settings and the active printer, and it returns early without an icon.
		ab = new AmberPrint(prefs, m);
        icon = createTrayIcon();
        reattachTrayMenu();
        // The machine data is written to the same preferences node.
        m.save(prefs);

        try {
            // create and start a new instances of http servers at
			// BASE_URI and BASE_SSL_URI			
			serverPlaintext = startServer(BASE_URI, ab);
			serverTLS       = startServer(BASE_SSL_URI, ab);
        } catch(Exception e) {
			// Any startup failure, such as a port already in use, shows an error dialog and exits
			// with status 0.
			JFrame frame = new JFrame("ab-print");
			JOptionPane.showMessageDialog(frame, "Unable to start printer application internal web server.\nPlease check if there are no other application instances already running.", "Error starting application", JOptionPane.ERROR_MESSAGE);
        	frame.dispose();
	        System.exit(0);
        }
        logger.info("application started");
	}
}
