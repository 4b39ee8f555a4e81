/*
 * Writes a string to a new text file in the working directory, named from the current local date
 * and time. Any I/O error is printed as a stack trace and not rethrown.
 */
package root.do_;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger
{

	private static String timestamp()
	{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");

		Date now = new Date();

		return sdfDate.format(now) + sdfTime.format(now);
	}

	private static void writeLogFile(String data)
	{

		try
		{

			// The stamp has second resolution, so two writes in the same second use one name, and
			// the second write replaces the first because FileWriter is opened without append.
			FileWriter fstream = new FileWriter("log_" + timestamp() + ".txt");
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(data);

			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

}
