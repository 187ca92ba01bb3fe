/*
 * Runs off the main thread to zip three folders of the app's data directory, going into subfolders
 * and naming entries relative to that directory. It then passes the zip, or null after an I/O
 * error, to MigrationService on the main thread.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the app's databases, preferences and files into one zip under files/migration (the folder
 * the FileProvider shares) and hands it to MigrationService; null when packing failed.
 */
final class MigrationTask extends AsyncTask<Void, Void, File> {
	private static final String[] FOLDERS = { "databases", "shared_prefs", "files" };

	private final Context context;
	private final MigrationService service;

	MigrationTask(Context context, MigrationService service) {
		this.context = context.getApplicationContext();
		this.service = service;
	}

	@Override
	protected final File doInBackground(Void... params) {
		File dataDir = new File(context.getApplicationInfo().dataDir);
		File folder = new File(context.getFilesDir(), "migration");
		File result = new File(folder, "migration.zip");
		// The folder must exist before FileOutputStream can create the zip inside it.
		folder.mkdirs();
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(result));
			for (String name : FOLDERS) {
				// The migration folder is passed as skip, so files/migration/migration.zip, the
				// file being written, is not packed into itself.
				addFolder(out, new File(dataDir, name), name, folder);
			}
			out.close();
			return result;
		} catch (IOException e) {
			// The partial zip is closed and deleted before null is returned.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			result.delete();
			return null;
		}
	}

	private void addFolder(ZipOutputStream out, File dir, String path, File skip) throws IOException {
		File[] children = dir.listFiles();
		// listFiles gives null when the folder is missing or is not a directory, for example an
		// app with no shared_prefs, and that folder is then left out.
		if (children == null) {
			return;
		}
		byte[] buffer = new byte[8192];
		for (File child : children) {
			// After a cancel, the rest of the tree is skipped, and AsyncTask calls onCancelled
			// instead of onPostExecute.
			if (isCancelled() || child.equals(skip)) {
				continue;
			}
			String childPath = path + "/" + child.getName();
			if (child.isDirectory()) {
				addFolder(out, child, childPath, skip);
			} else {
				out.putNextEntry(new ZipEntry(childPath));
				InputStream in = new FileInputStream(child);
				try {
					// read returns -1 at the end of the file, which ends the copy.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	@Override
	protected final void onPostExecute(File file) {
		MigrationService.publishMigrationFile(service, file);
	}
}
