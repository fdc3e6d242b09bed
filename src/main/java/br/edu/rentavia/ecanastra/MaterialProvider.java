/*
 * Serves PDF manuals from the app's cache directory to other apps through content URIs. getType
 * always reports a PDF, and openFile maps the URI's last path segment to a file name in the cache
 * and opens it read-only, whatever mode is requested.
 */
package br.edu.rentavia.ecanastra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the manual that openMaterial copied into the cache to a PDF viewer, read-only. */
public final class MaterialProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri uri) { return "application/pdf"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // An absent cache file makes open throw FileNotFoundException, which reaches the reading app.
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Only file access is supported, so the table operations return null or zero.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
