// Stand-in for the dev tool plug-in: its provider content://a.b.c.d.e.dev.tool/config, columns
// name and code, answering name=? from the rows it holds.
package a.b.c.d.e.dev.tool;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

public class ConfigProvider extends ContentProvider {
    public final Map<String, String> rows = new HashMap<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/config".equals(uri.getPath())) return null;
        String[] columns = projection != null ? projection : new String[] {"name", "code"};
        MatrixCursor cursor = new MatrixCursor(columns);
        rows.forEach((name, code) -> {
            if (selectionArgs != null && !name.equals(selectionArgs[0])) return;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = "name".equals(columns[i]) ? name : code;
            cursor.addRow(row);
        });
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
