/*
 * Serves files over HTTP to local clients on localhost port 52331, so model data taken from the
 * database can be loaded by URL. The constructor starts listening, and handle then processes one
 * request at a time. A path ending in .wrl first makes DBModelDatabase cache the item whose
 * numeric id is the file name. The path is then resolved to a file, and its bytes are returned if
 * it lies in the model cache folder or below the working directory; otherwise the answer is a 404
 * with an empty body.
 */
package no.zenriro.hvrc.database.modeldb.db.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import no.zenriro.hvrc.database.modeldb.db.DBModelDatabase;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class DBModelDatabaseHttpProxy implements Container
{
	public static final String HOST      = "localhost";
	public static final int PORT         = 52331;
	public static final String CONN_BASE_URL = "http://"+HOST+":"+PORT;

	public DBModelDatabaseHttpProxy() throws IOException
	{
		Container container = this;
		ContainerSocketProcessor processor = new ContainerSocketProcessor(container);
		Connection connection = new SocketConnection(processor);

		InetSocketAddress address = new InetSocketAddress(HOST, PORT);

		// Listening starts here, inside the constructor; a failure to bind surfaces as the
		// constructor's IOException.
		connection.connect(address);
	}

	@Override
	public synchronized void handle(Request request, Response response)
	{
		System.out.println(getClass()+".handle request: "+request);

		// only answer localhost requests
		if (!request.getClientAddress().getAddress().isLoopbackAddress())
			return;

		FileInputStream fis = null;
		try {

			String path = request.getPath().getPath();
			// is it a VRML file?
			if (path.endsWith(".wrl")) {
				// cache the database item whose id is the file name
				String nodeIdStr = path.substring(0, path.length() - 4);
				// Example: /models/123.wrl gives 123, which is cached before the file lookup below
				// so that the cached file can be found; a non-numeric name is skipped.
				nodeIdStr = nodeIdStr.substring(nodeIdStr.lastIndexOf("/") + 1);
				try {
					long nodeId = Long.parseLong(nodeIdStr);
					DBModelDatabase.getInstance().cacheItem(nodeId);
				} catch (NumberFormatException nfe) {
				}
			}


			PrintStream body = response.getPrintStream();
			response.setCode(200);
			response.setValue("Content-Type", "text/plain");

			// resolve the requested path to a file
			File file = new File(request.getPath().getPath());
			// On Windows a path like /x/a.wrl has no drive, is never absolute and is always taken
			// below user.dir. Elsewhere the path is first tried as an absolute path and is only
			// prefixed when that file does not exist.
			if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
				// windows
				if (!file.isAbsolute()) {
					file = new File(System.getProperty("user.dir") + request.getPath().getPath());
				}
			} else {
				// unix
				if (!file.exists()) {
					file = new File(System.getProperty("user.dir") + request.getPath().getPath());
				}
			}

            byte b[] = new byte[0];
			// only files in the model cache or below the working directory are served
			if (file.exists() && !file.isDirectory() && (isInside(file, DBModelDatabase.getInstance().getCacheDir())
					|| isInside(file, new File(System.getProperty("user.dir"))))) {
                fis = new FileInputStream(file);
                BufferedInputStream ifs = new BufferedInputStream(fis);
                b = new byte[(int) file.length()];
                int pos = 0;
                while (ifs.available() > 0) {
                    b[pos] = (byte) ifs.read();
                    pos++;
                }
            } else {
            	// file not found or outside those folders! return 404
            	response.setCode(404);
            }
			// Both branches reach here, so a 404 answer is sent with a length of zero.
			response.setContentLength(b.length);
            body.write(b);
			body.close();
		} catch (IOException ioe) {
			System.err.println("ERROR in caching of item from the database!");
			ioe.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean isInside(File file, File folder) throws IOException
	{
		// The separator is appended so that the folder itself and siblings sharing its prefix do
		// not match. With folder /tmp/cache, the file /tmp/cache2/a fails because it does not
		// start with /tmp/cache/. A null folder yields false.
		return folder != null && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}
}
