package com.teltemex.android.cryptoservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Package local classes
 */
/**
 * This class extracts assets to the file system.
 * 
 */
final class FileExtractor {
	
	/**
	 * Logging TAG
	 */
	private static final String TAG = "cg PCSC File Extractor";
	
	private final Context context;

	/**
	 * Constructor will take a context as parameter. 
	 */
	public FileExtractor(Context context) {
		this.context = context;
	}
	
	/**
	 * Replaces any file at symlinkLocationDir/symlinkName with a symbolic link to symlinkTargetDir
	 * through the shell ln command. True means the ln process was started; it is waited for.
	 */
	public boolean createSymlink(String symlinkTargetDir, String symlinkLocationDir, String symlinkName) {
		Log.e(TAG, "Starting to create Symlink");
		File target = new File(symlinkTargetDir);
		File newSymlink = new File(symlinkLocationDir + File.separator + symlinkName);
		boolean success;
		
		if (newSymlink.exists()) {
			Log.e(TAG, "Old symlink exists - trying to delete");
			newSymlink.delete();
		}
		
		try {
			Log.e(TAG, "Trying to create new symlink -> \n" +
						"target: " + target.getAbsolutePath() + "\n" + 
						"symlinkpath: " + newSymlink.getAbsolutePath());
			Process ln = Runtime.getRuntime().exec("ln -s " + target.getAbsolutePath() + " " + newSymlink.getAbsolutePath());
			ln.waitFor();
			// closes the pipes to the ended process
			ln.destroy();
			success = true;
		} catch (IOException | InterruptedException e) {
			Log.e(TAG, "Unable to create symlink to native lib dir.");
			success = false;
		} finally {
			Log.e(TAG, "Setting new Symlink readable");
			// Runs even when exec threw, on whatever exists at the link path at that moment.
			newSymlink.setReadable(true, false);
		}
		return success;
	}
	
	/**
	 * Extract the content of an asset to an target directory.
	 * 
	 * @param fromDir			Asset path in APK file
	 * @param toDir				Target directory on device
	 * @param publicReadable	If this is true the extracted assets are readable and executable for all
	 * @return					On success: true or on error or without any asset: false
	 */
	public boolean extractAssets(String fromDir, String toDir, boolean publicReadable) {
		// Stays false when the asset folder lists no files, so an empty or missing asset path
		// counts as failure.
		boolean success = false;
		
		// create target directory if not already existing
        File targetDir = new File(toDir);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		// The directory is made world-readable and searchable even when publicReadable is false,
		// so other processes can reach the files inside.
		targetDir.setExecutable(true, false);
		targetDir.setReadable(true, false);

		InputStream in = null;
		FileOutputStream out = null;
        
		AssetManager assetManager = this.context.getAssets();
		String[] files;
		try {
			files = assetManager.list(fromDir);
		} catch (IOException e) {
			Log.e(TAG, "Unable to list Assets.");
			return false;
		}

		// Only direct entries are copied; a subfolder entry makes open throw and ends the loop
		// with false.
		for (String fileName : files) {
			byte[] buffer = new byte[1024];
			int read;
			String toFileName = targetDir.getPath() + File.separator + fileName;

			try {
				in = assetManager.open(fromDir + File.separator + fileName);
				out = new FileOutputStream(toFileName);
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// Reflects the last file only, but a failure breaks out at once, so true means
				// every listed file was copied.
				success = true;
			} catch (IOException e) {
				Log.e(TAG, "Copying asset" + fileName + " from: " + fromDir + " to " + toDir + " failed.");
				success = false;
				break;
			} finally {
				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (IOException e) {
						// NOOP
					}
				}
				if (out != null) {
					try {
						out.close();
						out = null;
						// Permissions are set after the stream is closed, and also on a partly
						// written file when the copy threw.
						if (publicReadable) {
							File file = new File(toFileName);
							file.setReadable(true, false);
							file.setExecutable(true, false);
						}
					} catch (IOException e) {
						// NOOP
					}
				}
			}
		}

		return success;
	}

}
