package sk.renbelix.ekasask.restapi.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.restapi.client.entity.LicenseData;
import sk.renbelix.ekasask.restapi.client.entity.LicenseDataResponse;
import sk.renbelix.ekasask.restapi.client.entity.PegasWebHeader;
import sk.renbelix.ekasask.restapi.client.entity.PegasWebStatus;
import sk.renbelix.ekasask.restapi.client.entity.TechnicalData;

/**
 * Client of the licence and technical-data web service. Every call posts a {@link PegasWebHeader}
 * whose data is the request entity and reads back a {@link PegasWebStatus} whose data is the
 * answer; JSON through Gson.
 * <ul>
 * <li>POST &lt;local base&gt;/license and POST &lt;web base&gt;/license: data {@link LicenseData},
 * answer data {@link LicenseDataResponse}</li>
 * <li>POST &lt;web base&gt;/technical-data: data {@link TechnicalData}, answer status OK</li>
 * </ul>
 * The base addresses are the daemon settings restApiLocalUrl and restApiUrl (file
 * PPEKKConfiguration.config). Without an address the service counts as not available.
 */
public final class RestApi {

	private static final Logger logger = LoggerManager.getLogger(RestApi.class.getName());

	private static final int TIMEOUT = 5000;

	private static volatile String baseUrl = null;
	private static volatile String localBaseUrl = null;

	private RestApi() {
	}

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public static void setLocalBaseUrl(String url) {
		localBaseUrl = url;
	}

	/**
	 * Ask the local licence service for the licences of a device.
	 * 
	 * @return the licences, or null when the service is not available or refuses
	 */
	public static LicenseDataResponse callLicenseLocalApi(String swType, String sn) {
		return callLicense(localBaseUrl, swType, sn);
	}

	/**
	 * Ask the web licence service for the licences of a device.
	 * 
	 * @return the licences, or null when the service is not available or refuses
	 */
	public static LicenseDataResponse callLicenseApi(String swType, String sn) {
		return callLicense(baseUrl, swType, sn);
	}

	/**
	 * Send technical data of a device to the web service.
	 * 
	 * @return true when the service accepted the data
	 */
	public static boolean callTechnicalDataApi(TechnicalData technicalData) {
		PegasWebStatus status = post(baseUrl, "technical-data", technicalData);
		return status != null && PegasWebStatus.STATUS_OK.equals(status.status.code);
	}

	private static LicenseDataResponse callLicense(String base, String swType, String sn) {
		PegasWebStatus status = post(base, "license", new LicenseData.Builder().setSwType(swType).setSn(sn).build());
		if (status == null || status.status == null || !PegasWebStatus.STATUS_OK.equals(status.status.code)
				|| status.data == null) {
			return null;
		}
		Gson gson = new Gson();
		return gson.fromJson(gson.toJsonTree(status.data), LicenseDataResponse.class);
	}

	private static PegasWebStatus post(String base, String path, Object data) {
		if (base == null || base.isEmpty()) {
			logger.info("RestApi: no address for " + path);
			return null;
		}
		HttpURLConnection connection = null;
		try {
			PegasWebHeader request = new PegasWebHeader();
			request.data = data;
			byte[] body = request.toJson().getBytes(StandardCharsets.UTF_8);

			URL url = new URL(base.endsWith("/") ? base + path : base + "/" + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			logger.info("RestApi: " + url + " -> " + code + " " + answer);
			if (code != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new Gson().fromJson(answer, PegasWebStatus.class);
		} catch (Exception e) {
			logger.error("RestApi: " + path + " failed: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
