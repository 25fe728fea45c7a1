/*
 * Stand-in for the phone's document storage (the external storage documents provider, authority
 * com.android.externalstorage.documents), which Robolectric lacks. Each document id is a file's
 * absolute path, served only inside the root folder; it answers the open, create and tree
 * pickers' documents with what the modules reach through ContentResolver and DocumentsContract.
 */
package host.stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;

public class DocumentStorage extends DocumentsProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final String[] COLUMNS = {
    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS
  };
  /**
   * Stays "/" unless install sets the root, so a storage made any other way serves every file.
   */
  private File root = new File("/");

  /** Registers the storage over the given folder for the running Robolectric application. */
  public static DocumentStorage install(File root) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    DocumentStorage storage = Robolectric.buildContentProvider(DocumentStorage.class).create(info).get();
    storage.root = root.getAbsoluteFile();
    return storage;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private File file(String documentId) throws FileNotFoundException {
    try {
      File file = new File(documentId).getCanonicalFile();
      String base = root.getCanonicalPath();
      if (!file.getPath().equals(base) && !file.getPath().startsWith(base.endsWith("/") ? base : base + "/")) {
        throw new FileNotFoundException("Outside the storage: " + documentId);
      }
      return file;
    } catch (IOException error) {
      throw new FileNotFoundException(error.getMessage());
    }
  }

  private void row(MatrixCursor cursor, File file) {
    String type = file.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
    cursor.newRow().add(file.getPath()).add(file.getName()).add(file.length())
        .add(type == null ? "application/octet-stream" : type)
        .add(Document.FLAG_SUPPORTS_DELETE | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID});
    // The root row carries only these two columns, and its document id is the root's path. The
    // phone's external storage gives id "primary:" and also fills flags and title.
    cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, root.getPath());
    return cursor;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    File file = file(documentId);
    if (!file.exists()) throw new FileNotFoundException(documentId);
    MatrixCursor all = new MatrixCursor(COLUMNS);
    row(all, file);
    if (projection == null) return all;
    // Only the asked columns, in the asked order.
    all.moveToFirst();
    MatrixCursor cursor = new MatrixCursor(projection);
    MatrixCursor.RowBuilder builder = cursor.newRow();
    for (String column : projection) builder.add(all.getColumnIndex(column) < 0 ? null : all.getString(all.getColumnIndex(column)));
    all.close();
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    File[] children = file(parentDocumentId).listFiles();
    if (children != null) for (File child : children) row(cursor, child);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
    File parent = file(parentDocumentId);
    File target = new File(parent, displayName);
    // A taken name gets a counter, as the system storage does.
    for (int index = 1; target.exists(); index++) {
      int dot = displayName.lastIndexOf('.');
      target = new File(parent, dot < 0 ? displayName + " (" + index + ")" : displayName.substring(0, dot) + " (" + index + ")" + displayName.substring(dot));
    }
    try {
      if (Document.MIME_TYPE_DIR.equals(mimeType) ? !target.mkdir() : !target.createNewFile()) throw new FileNotFoundException(displayName);
    } catch (IOException error) {
      throw new FileNotFoundException(error.getMessage());
    }
    return target.getPath();
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    File file = file(documentId);
    if (!file.delete()) throw new FileNotFoundException(documentId);
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId) {
    try {
      return file(documentId).getPath().startsWith(file(parentDocumentId).getPath() + "/");
    } catch (FileNotFoundException error) {
      return false;
    }
  }
}
