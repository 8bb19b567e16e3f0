package com.solvetra.jsview.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class JsViewLoaderProvider extends ContentProvider {
	public Context context;

	@Override
	public final boolean onCreate() {
		context = getContext();
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public final String getType(Uri arg0) {
		return "application/pdf";
	}

	@Override
	public final Uri insert(Uri arg0, ContentValues arg1) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public final int delete(Uri arg0, String arg1, String[] arg2) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public final int update(Uri arg0, ContentValues arg1, String arg2,
			String[] arg3) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		String filePath = uri.toString().replaceAll(
				"content://" + context.getPackageName() + ".shareJsvFile", "");
		File file = new File(filePath);
		// Only files inside the core store are handed out.
		File store = new File(context.getApplicationInfo().dataDir, "jsview-coreupdater");
		// normalize() collapses .. segments before the prefix check, so jsview-coreupdater/../x is
		// rejected; startsWith compares whole path components, not characters.
		if (!file.exists() || !file.toPath().normalize().startsWith(store.toPath()))
			throw new FileNotFoundException(uri.getPath());
		Log.d("JsViewLoaderProvider", "open file...");
		return ParcelFileDescriptor.open(file,
				ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
