package sk.renbelix.ekasask.restapi.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.eKasaSK.lib.LowLevelFMInterfaceNoControl;
import sk.renbelix.eKasaSK.lib.communication.TcpDriverSwHandshake;
import sk.renbelix.ekasask.fm.config.Config;
import sk.renbelix.restapi.server.Authenticator;
import sk.renbelix.restapi.server.RestApiServer;
import sk.renbelix.restapi.server.handler.RestApiAuthenticate;
import sk.renbelix.restapi.server.handler.RestApiPegasScript;
import sk.renbelix.restapi.server.json.PegasScriptRequest;

/**
 * Server instancia pre spravu HTTP API.
 */
public class HttpServer {
	private static final Logger logger = LoggerManager.getLogger(HttpServer.class.getName());

	/**
	 * Metoda informuje server o potrebe jeho spustenia
	 * @param config Pointer na aktualnu konfiguraciu aplikacie
	 */
	public void start(Config config)
	{
		try {
			final int port = 8000;
			RestApiServer server = new RestApiServer(new InetSocketAddress(port), 0);

			// Instancia metody pre autentifikaciu pouzivatela (meno a heslo z volieb -restuser: a -restpassword:).
			Authenticator authenticator = new Authenticator() {
				@Override
				public boolean validate(String userName, String password) {
					logger.info("REST-API AUTENTIFIKACIA");
					return userName.equals(config.getRestUser()) && password.equals(config.getRestPassword());
				}
			};

			// Registracia kontextov spracovania
			server.createContext("/api/Authenticate", new RestApiAuthenticate(authenticator));

			// Skript sa posiela na FM cez superserver na lokalnom stroji
			server.createContext("/api/PegasScript", new RestApiPegasScript(authenticator) {
				@Override
				protected String processPegasScript(PegasScriptRequest request) {
				try {
					TcpDriverSwHandshake driver = new TcpDriverSwHandshake(InetAddress.getLocalHost().getHostAddress(), config.getSuperserverPort());
					LowLevelFMInterfaceNoControl fmInterface = new LowLevelFMInterfaceNoControl(driver);

					return new FmServer(fmInterface, request).run();
					} catch (UnknownHostException e) {
					return "UnknownHostException: " + e.getMessage();
					}
				}
			});

			// Spustenie serveru
			logger.info("STARTUJEM REST-API SERVER!");
			server.start();
			} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
