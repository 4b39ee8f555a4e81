/*
 * Streams a file to the client as a download. The constructors fix the file, an optional content
 * type and a download name, and createResponse writes the headers and then copies the file body.
 */
package sk.renbelix.restapi.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.log4j.Logger;

public class FileResponseObject implements ResponseObjectInterface {
	private static final Logger logger = Logger.getLogger(FileResponseObject.class);
	
	private File file;
	private String contentType;
	private String filename;
	
	public FileResponseObject(File file) {
		this(file, null, null);
	}
	
	public FileResponseObject(File file, String filename) {
		this(file, null, filename);
	}
	
	public FileResponseObject(File file, String contentType, String filename) {
		this.file = file;
		this.contentType = contentType;
		this.filename = filename;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public void createResponse(HttpExchange t) throws IOException {
    	logger.info("FILENAME: " + getFile().getAbsolutePath());
		
        OutputStream os = t.getResponseBody();
        // Without a filename the header is just "attachment"; with "a.pdf" it becomes
        // "attachment;filename=a.pdf".
        t.getResponseHeaders().add("Content-Disposition", "attachment" + (filename == null ? "" : ";filename=" + filename));
        // A null content type falls back to text/plain.
        t.getResponseHeaders().add("Content-Type", contentType == null ? "text/plain" : contentType);

        // Headers must be sent before the body; file.length() is announced as the exact body
        // length, so the file must not change while it streams.
        t.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
        
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Copies in 1024-byte chunks until read returns -1 at end of file.
        while ((bytesRead = fis.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }

        fis.close();
        os.close();
        
	}
}
