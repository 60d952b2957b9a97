// 手机媒体框架的替身：authority 为 media 的 MediaStore provider。
// 行存在内存里，文件写到图库目录 target/gallery 下的 RELATIVE_PATH/DISPLAY_NAME。
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    val rows = HashMap<Long, ContentValues>()
    private var lastId = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[++lastId] = ContentValues(values)
        return ContentUris.withAppendedId(uri, lastId)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows.getValue(ContentUris.parseId(uri))
        val file = File("target/gallery/" + row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),
            row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /**
     * Both query and getType give null in this stub, while Android's MediaStore returns a cursor
     * and the item's MIME type.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri) = null
}
