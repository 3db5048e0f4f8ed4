/*
 * Snapshot returned by the main GET endpoint, bundling printer status, settings, installed printer
 * names and machine details; version comes from the package manifest and is null when none is
 * present.
 */
package eu.prinotra.ab_print;

public class FullState {

	public PrinterStatus status;
	public Settings settings;
	public String[] printers;
	public Machine machine;
	public String version;

	FullState() {
	}

	FullState(PrinterStatus status, Settings settings, String[] printers, Machine m) {
		this.status = status;
		this.settings = settings;
		this.printers = printers;
		this.machine = m;
		this.version = this.getClass().getPackage().getImplementationVersion();
	}

}
