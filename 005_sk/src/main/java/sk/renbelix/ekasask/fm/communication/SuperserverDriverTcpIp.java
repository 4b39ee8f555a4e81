package sk.renbelix.ekasask.fm.communication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;

/**
 * Server (daemon), ktory si uchovava ciela aplikacnych klientov, ktorym koordinuje spojenie socketov so zariadenim
 * 
 */
public class SuperserverDriverTcpIp extends AppCommunicationDriver {
	/** Port superservra */
	private int port;

	/** Server socket, do ktoreho klientske aplikacie pristupuju a snazia sa dostat na zariadenie */
	private ServerSocket listenSocket;

	/** Tu si uchovava klientske aplikacie */
	private Map<Socket, Driver> clients = new HashMap<Socket, Driver>();

	/**
	 * Konstruktor
	 * 
	 * @param port
	 *            Port superservra
	 */
	public SuperserverDriverTcpIp(int port) throws Exception {
		this.port = port;

		// The port is bound in the constructor, so a busy port makes construction throw.
		listenSocket = new ServerSocket(this.port);

		// kazdych 10s vypadyvat v accept, ci nechcem bezat dalej
		listenSocket.setSoTimeout(10000);
	}

	/**
	 * Odstrani klientsku aplikaciu
	 * 
	 * @param socket
	 *            hladany socket podla toho ho vymaze
	 */
	public void removeSocket(Socket socket) {
		clients.remove(socket);
	}

	/**
	 * Koordinuje klientske spojenia
	 */
	public void run() {
		running = true;
		stopSignal = false;

		try {
			// running is checked at least every 10 s, because accept times out.
			while (running) {
				try {
					// blokuje socket po casovy interval (10s)
					Socket socket = listenSocket.accept();

					// Each accepted connection gets its own driver and thread. The map is keyed by
					// socket so removeSocket can drop it.
					Driver client = new AppDriverTcpIpClient(socket);
					clients.put(socket, client);

					client.startDriver();
				} catch (SocketTimeoutException e) {
					// skontroluj, ci nemam bezat
				}
			}

			// stopSignal is set on both the normal and the exception path, so stopDriver(false)
			// cannot wait forever.
			listenSocket.close();
			stopSignal = true;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				listenSocket.close();
			} catch (IOException e1) {
			}

			stopSignal = true;
		}
	}

	/**
	 * Bez implementacie
	 */
	@Override
	public void sendError(byte error) throws IOException {

	}

	/**
	 * Bez implementacie
	 */
	@Override
	public void sendOk() throws IOException {

	}

	/**
	 * Bez implementacie
	 */
	@Override
	public boolean sendData(byte[] data, boolean last) throws IOException {
		// This server only accepts connections. Data exchange happens in the per-client drivers,
		// so these methods do nothing.
		return false;
	}

	/**
	 * Bez implementacie
	 */
	@Override
	public boolean readBlockData(BlockOutInterface blockOut) throws IOException {
		return false;
	}

}
