/*
 * Builds the intents the app launches: sharing a copied APK through a FileProvider, uninstalling,
 * opening system app settings, and opening store, store-page or privacy-policy links. The link
 * URIs come from string resources, and two of them are formatted with the app's package name.
 */
package com.wellenor.shareapps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.wellenor.shareapps.R;
import com.wellenor.shareapps.appmanager.model.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IntentBuilder {

	private static final String TAG = "IntentBuilder";

	/**
	 * Copies the app's APK into a private folder and gives a chooser intent that shares it.
	 * Returns null when the app has no APK and on any I/O failure.
	 */
	public static Intent getApkSharingIntent(@NonNull Context context, @NonNull String chooserTitle, @NonNull App app) {
		// A stored app that is no longer installed has no APK to copy.
		if (app.getSourceDir() == null) {
			return null;
		}
		try {
			// Uri.encode escapes spaces and slashes, so "My App" becomes "My%20App.apk", one valid
			// file name.
			final String encodedAppName = Uri.encode(app.getAppName());
			final String apkFileName = encodedAppName + ".apk";

			File outputDir = new File(context.getFilesDir(), "apks");
			outputDir.mkdirs();

			// Every earlier copy is deleted first, so the folder holds only the newest APK.
			for (File file : outputDir.listFiles()) {
				file.delete();
			}

			File outputFile = new File(outputDir, apkFileName);
			outputFile.createNewFile();
			try (InputStream in = new FileInputStream( new File(app.getSourceDir()) );
					OutputStream out = new FileOutputStream(outputFile)) {
				//copy the file
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}

      // The authority is the package string plus a resource suffix; it must match a FileProvider
      // declared in the manifest.
      Uri apkUrl = FileProvider.getUriForFile(context, "com.example.shareapps" + context.getString(R.string.file_provider_authority), outputFile);

			Intent shareIntent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, apkUrl).setType("application/octet-stream");
			shareIntent = Intent.createChooser(shareIntent, chooserTitle);
      // Lets the receiving app read the content URI without storage permission.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			return shareIntent;
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		return null;
	}

	public static Intent getAppUninstallIntent(@NonNull Context context, @NonNull App app) {
		// ACTION_DELETE with the package URI asks the system to uninstall that package.
		return new Intent(Intent.ACTION_DELETE, getAppPackageProtocolUri(context, app));
	}

	public static Intent getViewAppSettingsIntent(@NonNull Context context, @NonNull App app) {
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(getAppPackageProtocolUri(context, app));
	}

	public static Intent getViewAppOnMarketIntent(@NonNull Context context, @NonNull App app) {
		return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(context.getString(R.string.play_store_app_link, app.getPackageName())));
	}

	public static Intent getSquidToothMarketPageIntent(@NonNull Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.play_store_squid_tooth_link)));
	}

	public static Intent getPrivacyPolicyIntent(@NonNull Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_link)));
	}

	/**
	 * Formats the prefix resource with the app's package name; used by the uninstall and settings
	 * intents.
	 */
	private static Uri getAppPackageProtocolUri(@NonNull Context context, @NonNull App app) {
		return Uri.parse(context.getString(R.string.package_protocol_prefix, app.getPackageName()));
	}
}
