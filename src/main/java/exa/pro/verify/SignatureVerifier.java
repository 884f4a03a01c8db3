package exa.pro.verify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SignatureVerifier {

	private Signature[] signatures;
    private String signatureHash;
    private static String installerPackage;

	/**
	 * Asks for the "BC" provider, so NoSuchProviderException is thrown where that provider is not
	 * installed.
	 */
	private static String computeSha1(byte[] cert)
			throws NoSuchAlgorithmException, NoSuchProviderException {
        // Create MessageDigest instance for SHA1
		MessageDigest me = MessageDigest.getInstance("SHA-1", "BC");
		me.update(cert);
		return toHex(me.digest());
	}

	/**
	 * Uppercase, two characters per byte, high nibble first. Byte 0x3A becomes "3A", and a 20-byte
	 * SHA-1 digest gives 40 characters.
	 */
	private static String toHex(byte[] bytes) {
		// Stores conversion symbols
		final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7',
									'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

		// For each byte create 2 symbol hex output
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking undoes sign extension, so byte -1 becomes 255 and both indexes stay within 0
			// to 15.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		// Return created string
		return new String(hexChars);
	}

	public String verify(Context context) {
		// Try to get list of signatures
		// Also try to accquire info about app installer
		try {
			installerPackage = context.getPackageManager().getInstallerPackageName(
                    "exa.pro.ubs.r");

			signatures = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (PackageManager.NameNotFoundException e) {
            Log.e("error", "Application Verifier Exception, package name not found");
		}

		// Get hash for each signature
		// Logs with TAG, used to retrieve its SHA1 hash
		for (Signature signature : signatures) {
			try {
				signatureHash = computeSha1(signature.toByteArray());
                Log.i("SIGATURE", signatureHash);
			} catch (Exception e) {
				Log.e("error", "Application Verifier Exception, failed to get hash");
			}
		}

		// The installer is looked at only after the hash matches.
		if ("B9D7D47F49E1F98C80ED1D3A4DA06D2009B8732D".equals(signatureHash)) {
			if ((installerPackage != null) && ((installerPackage.equals("com.android.vending") |
                    (installerPackage.equals("com.google.market"))))) {
                return "ALL_PASSED";
            } else {
                return "NOT_FROM_PLAY";
            }
		}
		else {
			return "APPLICATION_MODIFIED";
		}
	}
}
