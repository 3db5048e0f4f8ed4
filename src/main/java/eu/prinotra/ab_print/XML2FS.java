/*
 * Holds the XML2FS integration options and writes an incoming stream to a named file inside the
 * configured output directory.
 */
package eu.prinotra.ab_print;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class XML2FS
{
	public boolean enabled;
	public String outputDir;
	
	public XML2FS()
	{
		outputDir = "";
	}
	
	public void Store(String fileName, InputStream in) throws IOException
	{
		Path base = Paths.get(outputDir).toAbsolutePath().normalize();
		Path target = base.resolve(fileName).normalize();
		// Rejects names that resolve outside the directory or to the directory itself, such as
		// ../a.xml. Files.copy without options then fails if the target file already exists.
		if(!target.startsWith(base) || target.equals(base))
			throw new IOException("file name outside of output directory: " + fileName);
		Files.copy(in, target);
	}
}
