/*
 * Starts the whole program through Main.main, using the real Preferences node of Main's package
 * after clearing it, and then drives the popup menu of its tray icon. item searches the menu and
 * its submenus by label. use sends an item the event a click would send, on the event dispatch
 * thread. checked reads a checkbox item's state. Each step checks both the stored preference and
 * the checkmarks in the menu, and one step checks that Rescan printers replaces the popup menu.
 */
package eu.prinotra.ab_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The tray menu of the program started as main starts it. Needs a system tray in DISPLAY, and
 * binds the program's own ports.
 */
public class TrayTest
{
	private static MenuItem item(Menu menu, String label)
	{
		for(int i = 0; i < menu.getItemCount(); ++i) {
			MenuItem it = menu.getItem(i);
			// The submenu is searched before the label test, but an item whose own label matches
			// still wins over a match inside it.
			MenuItem inner = it instanceof Menu ? item((Menu) it, label) : null;
			if(it.getLabel().equals(label))
				return it;
			if(inner != null)
				return inner;
		}
		return null;
	}

	private static boolean checked(TrayIcon icon, String label)
	{
		return ((CheckboxMenuItem) item(icon.getPopupMenu(), label)).getState();
	}

	/**
	 * Uses an item as a click does, on the event dispatch thread.
	 */
	private static void use(TrayIcon icon, String label) throws Exception
	{
		MenuItem it = item(icon.getPopupMenu(), label);
		AWTEvent e = it instanceof CheckboxMenuItem
				? new ItemEvent((CheckboxMenuItem) it, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED)
				: new ActionEvent(it, ActionEvent.ACTION_PERFORMED, label);
		// invokeAndWait returns only after the listeners have run, so the assertions after use see
		// the new state.
		SwingUtilities.invokeAndWait(() -> it.dispatchEvent(e));
	}

	@Test
	public void menuChangesTheSettings() throws Exception
	{
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		prefs.clear();
		prefs.putBoolean("xml2fs.enabled", true);
		prefs.putBoolean("aspa.enabled", true);

		Main.main(new String[0]);
		// An empty task on the event dispatch thread returns only after the tasks queued before it
		// have run.
		SwingUtilities.invokeAndWait(() -> { });
		// Takes the first tray icon, which is expected to be the program's.
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals(Machine.getInstance().uuid, prefs.get("machineUUID", null));
		assertTrue(checked(icon, "Use system default printer"));
		assertEquals("Using \"PDF\" printer", icon.getToolTip());

		PopupMenu before = icon.getPopupMenu();
		use(icon, "Rescan printers");
		// Rescan builds a new popup menu, so items must be looked up again afterwards, as use and
		// checked do on every call.
		assertNotSame(before, icon.getPopupMenu());

		use(icon, "PDF");
		assertEquals("PDF", prefs.get("printerName", ""));
		assertTrue(checked(icon, "PDF"));
		assertFalse(checked(icon, "Use system default printer"));

		assertTrue(checked(icon, "Center"));
		use(icon, "Left");
		// Choosing Left stores centerAlign as false.
		assertFalse(prefs.getBoolean("centerAlign", true));
		assertTrue(checked(icon, "Left"));
		assertFalse(checked(icon, "Center"));

		assertTrue(checked(icon, "XML2FS"));
		use(icon, "XML2FS");
		assertFalse(prefs.getBoolean("xml2fs.enabled", true));
		assertFalse(checked(icon, "XML2FS"));
		assertTrue(checked(icon, "ASPA"));
		use(icon, "ASPA");
		assertFalse(prefs.getBoolean("aspa.enabled", true));
		assertFalse(checked(icon, "ASPA"));
	}
}
