/*
 * Obtains a panorama bundle as JSON, first from the render server over HTTP and, when that throws,
 * by rendering locally from DEM tiles stored on the device. fetchBundle sets mode to ONLINE before
 * the request and to OFFLINE once it fails, and on that path notifies the UI through the listener.
 * The local path checks the signed archives of the four tiles around the position with
 * verifyBundle, picks the DEM1 or DEM3 dataset from their results and renders through
 * RenderModule. Local failures are logged to Crashlytics and rethrown.
 */
package app.model.geo;

import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.render.DemRepository;
import com.welbetia.cv.exception.PanoramaDownloadException;
import com.welbetia.render.PlainRenderer;
import com.welbetia.render.RenderModule;

import app.dem.DemProvider;
import app.peaks.OfflineStorage;
import app.skyline.render.BundleSource;
import app.ui.OfflineFallbackListener;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the render bundle from the server and falls back to rendering it locally from DEM files.
 */
public class PanoramaLoader implements BundleSource {

	/**
	 * Tells callers which path served the last fetchBundle call; it stays OFFLINE even when the
	 * local render then fails.
	 */
	public ConnectionMode mode = ConnectionMode.ONLINE;

	/**
	 * Has no methods; fetchBundle casts the listener to OfflineFallbackListener, so only that type
	 * or null may be set.
	 */
	public interface BundleListener { }

	public BundleListener listener = null;

	public boolean betaEnabled;

    public PanoramaLoader(boolean betaEnabled) {
		this.betaEnabled = betaEnabled;
    }

	public enum ConnectionMode {
		ONLINE,
		OFFLINE
	}

	/**
	 * viewportWidth is scaled by 360 for the panorama width, and locally by 180 for its height, so
	 * 3 gives 1080 by 540. Locally both are cast to short, so viewportWidth above 91 no longer
	 * fits.
	 */
	public JSONObject fetchBundle(
		float latitude, float longitude, float altitude, final int viewportWidth,
		float viewOffset,
		short flagHeight,
		String lang
	) throws Exception {

		JSONObject result;

		// first try over network
		try {
			this.mode = ConnectionMode.ONLINE;

			// Any exception here, including NETWORK_NO or SERVER failures and timeouts, leads to
			// the local path.
			result = requestBundle(latitude, longitude, viewportWidth, viewOffset, flagHeight, lang, this.betaEnabled);

		// on failure, switch to local
		} catch (final Exception e) {

			this.mode = ConnectionMode.OFFLINE;

			if (listener != null) {
				OfflineFallbackListener fallback = (OfflineFallbackListener) listener;
				// SessionController installs an OfflineFallbackListener; message 1 is sent before
				// local rendering begins.
				fallback.controller.uiHandler.sendMessage(fallback.handler.obtainMessage(1));
			}

			// The local bundle is rendered from the four DEM tiles around the position.
			int latitudeInt = (int) Math.floor(latitude - 0.5f);
			// Subtracting half a degree before flooring picks the 2 by 2 block whose inner square
			// holds the position. Latitude 35.7 and longitude 139.2 give 35 and 138, so tiles
			// N35E138, N35E139, N36E138 and N36E139 are checked, with the position at least half a
			// degree inside the block.
			int longitudeInt = (int) Math.floor(longitude - 0.5f);

			// 0 means a tile lookup or check threw, 1 selects DEM1 and 3 selects DEM3.
			int resType = 0;
			try {
				int res1 = verifyBundle(
					OfflineStorage.findFile(
						WelbeTia.appContext,
						new GeoCoordinate(longitudeInt, latitudeInt).toString()
					)
				);
				int res2 = verifyBundle(
					OfflineStorage.findFile(
						WelbeTia.appContext,
						new GeoCoordinate(longitudeInt + 1, latitudeInt).toString()
					)
				);
				int res3 = verifyBundle(
					OfflineStorage.findFile(
						WelbeTia.appContext,
						new GeoCoordinate(longitudeInt, latitudeInt + 1).toString()
					)
				);
				int res4 = verifyBundle(
					OfflineStorage.findFile(
						WelbeTia.appContext,
						new GeoCoordinate(longitudeInt + 1, latitudeInt + 1).toString()
					)
				);
				// A single tile reporting resolution 3 puts all four on DEM3; every other
				// combination of results selects DEM1.
				if( res1 != 3 && res2 != 3 && res3 != 3 && res4 != 3 ) {
					resType = 1;
				}
				else {
					resType = 3;
				}
			} catch (Exception foTimeOut) {
				foTimeOut.printStackTrace();
			}

			// resType is still 0 only when finding or verifying a tile threw; the server's failure
			// is then passed on, with its failureReason for the UI error codes.
			if( resType == 0 ) {
				FirebaseCrashlytics.getInstance().log("srtmCount == 0");
				throw e;
			}

			final RenderModule renderModule = ( resType == 1 ) ? new RenderModule((short) 3600, new DemRepository(DemProvider.DemDataset.DEM1) ) : new RenderModule((short) 1200, new DemRepository(DemProvider.DemDataset.DEM3) );

			String language = lang;
			if (lang != null) {
				try {
					// Only the local renderer gets the two-letter language, so "ja-JP" becomes
					// "ja", while the server request keeps the full value. A value shorter than
					// two characters throws here, is recorded and rethrown.
					language = lang.substring(0,2);
				} catch (Exception languageException) {
					FirebaseCrashlytics.getInstance().log((resType == 1) ? "dem1" : "dem3");
					FirebaseCrashlytics.getInstance().recordException(languageException);
					throw languageException;
				}
			}

			try {
				String url;
				try {
					try {
						url = RenderModule.mobilebundle(latitude, longitude, renderModule.samplesPerDegree, renderModule.demProvider, (short) (viewportWidth * 360), (short) (viewportWidth * 180), viewOffset, flagHeight, language);
					} catch (UnsatisfiedLinkError noNativeLibrary) {
						// Without the native library the plain Java renderer of stubs/ draws the bundle.
						url = PlainRenderer.mobilebundle(latitude, longitude, renderModule.samplesPerDegree, renderModule.demProvider, (short) (viewportWidth * 360), (short) (viewportWidth * 180), viewOffset, flagHeight, language);
					}
				} catch (Exception renderException) {
					renderModule.logger.log(Level.WARNING, "Local Render aborted", renderException);
					throw renderException;
				}

				// The renderer returns JSON text, which becomes the result here; a parse failure
				// is recorded like a render failure.
				result = new JSONObject(url);
			} catch (Exception jsonException) {
				FirebaseCrashlytics.getInstance().log((resType == 1) ? "dem1" : "dem3");
				FirebaseCrashlytics.getInstance().recordException(jsonException);
				throw jsonException;
			}
		}

		return result;
	}

	/**
	 * Requests the bundle from the render server and parses the response.
	 */

	public static JSONObject requestBundle(
		float latitude,
		float longitude,
		int viewportWidth,
		float viewOffset,
		short flagHeight,
		String lang,
		boolean betaEnabled) throws Exception {

		// The server address is a setting: the system property welbetia.render.server, else the
		// app's own server.
		String server = System.getProperty("welbetia.render.server", "https://render.panorama.example");
		String urlTemplateString =
			betaEnabled ?
				server + "/api/mobilebundlebeta?latitude=LATITUDE_PARAM&longitude=LONGITUDE_PARAM&width=WIDTH_PARAM&view_offset=VIEW_OFFSET_PARAM&flag_height=FLAG_HEIGHT_PARAM" :
				server + "/api/mobilebundle?latitude=LATITUDE_PARAM&longitude=LONGITUDE_PARAM&width=WIDTH_PARAM&view_offset=VIEW_OFFSET_PARAM&flag_height=FLAG_HEIGHT_PARAM";

		// Each placeholder is replaced once; width carries viewportWidth times 360, so 3 gives
		// 1080.
		String urlString = urlTemplateString.replaceFirst("LATITUDE_PARAM", String.valueOf(latitude))
			.replaceFirst("LONGITUDE_PARAM", String.valueOf(longitude))
			.replaceFirst("WIDTH_PARAM", String.valueOf(viewportWidth * 360))
			.replaceFirst("VIEW_OFFSET_PARAM", String.valueOf(viewOffset))
			.replaceFirst("FLAG_HEIGHT_PARAM", String.valueOf(flagHeight));

		// Without a connection the request is not tried, and failureReason NETWORK_NO tells this
		// case apart from a server error.
		if (!AppUtils.isNetworkConnected(WelbeTia.appContext)) {
			PanoramaDownloadException e = new PanoramaDownloadException();
			e.failureReason = PanoramaDownloadException.FailureKind.NETWORK_NO;
			throw e;
		}

		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setRequestProperty("Authorization", WelbeTia.getDeviceInfo());
		connection.setRequestProperty("User-Agent", WelbeTia.getVersionInfo());

		connection.addRequestProperty("view_offset", String.valueOf(viewOffset));
		connection.addRequestProperty("flag_height", String.valueOf(flagHeight));
		connection.setRequestProperty("Accept-Language", lang);

		connection.setRequestMethod("GET");
		// Connecting may take up to 20 seconds and each read up to 10; a timeout throws and
		// fetchBundle falls back as on any other failure.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(10000);

		int status = connection.getResponseCode();

		// Any status other than 200, including other 2xx codes, is reported as SERVER.
		if (status != HttpURLConnection.HTTP_OK) {
			PanoramaDownloadException e = new PanoramaDownloadException();
			e.failureReason = PanoramaDownloadException.FailureKind.SERVER;
			throw e;
		}

		InputStream in = connection.getInputStream();

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder builder = new StringBuilder();

		String inputLine;
		// readLine drops line breaks, which JSON treats as whitespace, so the joined lines still
		// parse.
		while ((inputLine = reader.readLine()) != null) {
			builder.append(inputLine);
		}

		connection.disconnect();
		reader.close();

		return new JSONObject(builder.toString());
	}

	public ConnectionMode getMode() {
		return mode;
	}

	public void setListener(BundleListener listener) {
		this.listener = listener;
	}

	/**
	 * Checks the validity of the signature in the DEM bundle.
	 * @param file File of DEM bundle
	 * @return DEM resolution found in the bundle (1 or 3) if the signature is valid, otherwise 0
	 */
	public static int verifyBundle(File file) throws IOException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
		// Reads the archive in one pass as a stream. The entries dem1 and dem3 only mark the
		// resolution, content and signature carry data, and any other entry is skipped.
		InputStream in = new FileInputStream(file);
		ZipArchiveInputStream zi = new ZipArchiveInputStream(in);
		byte[] content = null, signature = null; // signed content and its signature

		int reso = 0;

		for (ZipArchiveEntry ze = zi.getNextZipEntry(); ze != null; ze = zi.getNextZipEntry()) {
			// dem1 wins regardless of order: it always sets 1, while dem3 sets 3 only when no
			// marker came before, so dem3 followed by dem1 ends at 1.
			if (ze.getName().equals("dem1")) {
				reso = 1;
				continue;
			}
			if (ze.getName().equals("dem3") && reso == 0 ) {
				reso = 3;
				continue;
			}

			if (ze.getName().equals("content")) {
				content = new byte[(int) ze.getSize()];
				zi.read(content, 0, content.length);

				// content is JSON whose id must equal this device's id; a mismatch returns 0 at
				// once, before any signature check.
				String bundleClient = (new JSONObject (new String(content)).getString("id"));
				String oymdClient = WelbeTia.deviceId;
				if (oymdClient == null) { throw new RuntimeException("Application has not been initialized"); }

				if (!bundleClient.equals(oymdClient)) {
					in.close();
					return 0;
				}

			} else if (ze.getName().equals("signature")) {
				signature = new byte[(int) ze.getSize()];
				zi.read(signature, 0, signature.length);
			}
		}

		in.close();

		// Without a signature entry the bundle scores 0; a signature without content fails inside
		// the verifier and surfaces as SignatureException.
		if (signature != null) {
			String signatureBase64 = new String(signature);

			String X509EncodedKeySpecBase64 = "MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEAoHzM7TMWtNw2DCvH1L1uSh7vFM8MG2LvskfA5MxjcHGGVpsCihSELJq/yTFIsT/8Fd8N17UPePWhLPPG2qpIXELsC/Lgb2G0d7CtKq5zgUYwIIfpCic51Mm3s9U2w7aEmdIzR6xb4FgD4ma6YVGy46RVQuFc232WAYUn4P8nNwwLpmbzQU5/3m003w/d94KsIFxn5OKhRTAOSMex7YT6dmwmOxi5yf1yDJzKBLgrGgeBs49WmERbj9jeacTtFi2Ft67GzOO1c3oSvqfT8HXUicbxYH8+HVAKJmwfBlssIhVI8HyUyNxugSwqHlqpWWmWFjoUpaO/cA10kfUmrPWjBQIBJQ==";
			byte[] publicKey = Base64.decode(X509EncodedKeySpecBase64, Base64.DEFAULT);

			PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));

			boolean resultVC = false;
			try
			{
				Signature signatureVerifier = Signature.getInstance("SHA256withRSA");
				signatureVerifier.initVerify(pubKey);
				signatureVerifier.update(content);
				// The signature entry holds Base64 text and is decoded first; the content bytes
				// are verified as read, with SHA-256 and RSA.
				resultVC = signatureVerifier.verify(Base64.decode(signatureBase64.getBytes("UTF-8"), Base64.DEFAULT));
			}
			catch(Exception e)
			{
				// Wrapping every verifier failure as SignatureException lets it propagate out of
				// fetchBundle's tile checks, leaving resType at 0.
				throw new SignatureException(e);
			}

			if(resultVC) {
				// A valid signature returns the marked resolution, which is still 0 when neither
				// dem1 nor dem3 was present.
				return reso;
			}

		}

		return 0;
	}

}
