/*
 * Saves the given image as a PNG file on its own thread. The file name is built from the
 * directory, the base name and the current time.
 */
package sk.renbelix.ekasask.fm.communication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class MailLoader implements Runnable {
	
	private BufferedImage image;
	private String fileName;
	private String directory;

	public MailLoader(String directory, String fileName, BufferedImage image) {
		this.fileName = fileName;
		this.image = image;
		this.directory = directory;
	}


	@Override
	public void run() {
		// The directory is joined to the name without a separator, so it needs a trailing one. The
		// format uses hh, the 12-hour clock hour, with no AM/PM marker.
		File outputfile = new File(this.directory + this.fileName +"_"+(new SimpleDateFormat("ddMMyyyyhhmmss").format(new Date()))+".png");
		File parent = outputfile.getParentFile();
		// Missing parent directories are created first, so the write does not fail on a new path.
		if (parent != null)
			parent.mkdirs();
		
		try {
			ImageIO.write(this.image, "png", outputfile);
		} catch (IOException e) {
			System.out.println("Email failed to save!");
		}		
	}
}
