package eu.prinotra.ab_print;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.Winspool;
import com.sun.jna.platform.win32.WinspoolUtil;

public class NativeSpooler
{
	public static boolean SpoolingEnabled(String name)
	{
		// Outside Windows, spooling is always reported as enabled.
		if(!Platform.isWindows()) return true;
		
		int attributes = Advapi32Util.registryGetIntValue(
	            WinReg.HKEY_LOCAL_MACHINE,
	            "SYSTEM\\CurrentControlSet\\Control\\Print\\Printers\\" + name,
	            "Attributes");

		// With bit value 2 set in the registry Attributes value, this returns false.
		return (attributes & 2) == 0;
	}

	public static boolean PrinterAvailable(String name)
	{
		if(!Platform.isWindows()) return true;
		
		// ref.
		//     https://docs.microsoft.com/en-us/windows/desktop/api/winspool/ns-winspool-_printer_info_2
		// Status may have no flag set other than 0x00000400.
		// Attributes must not have 0x00000400 (work offline) set.
		// At most one job may be queued.
		
		Winspool.PRINTER_INFO_2 info = WinspoolUtil.getPrinterInfo2(name);
		
		// For example, a Status of 0x400 passes, while 0x401 fails.
		boolean status = (info.Status     & ~0x400) == 0;
		boolean attrs  = (info.Attributes &  0x400) == 0;
		boolean jobs   =  info.cJobs <= 1;
		
		return status && attrs && jobs;
	}
}
