/*
 * Immutable value holding one file-selector result: path, MIME type, name, size, content bytes and
 * an error field. Equality, hashing and the text form are all built from these six fields.
 */
package unnamed;

import java.util.Arrays;

/**
 * 文件选择器响应。
 */
public final class FileResponse {
    public final String path;
    public final String mimeType;
    public final String name;
    public final long size;
    public final byte[] bytes;
    public final FileSelectorError fileSelectorNativeException;

    public FileResponse(String path, String mimeType, String name, long size, byte[] bytes, FileSelectorError fileSelectorNativeException) {
        this.path = path;
        this.mimeType = mimeType;
        this.name = name;
        this.size = size;
        this.bytes = bytes;
        this.fileSelectorNativeException = fileSelectorNativeException;
    }

    @Override
    public final boolean equals(Object o) {
        // Only an object whose runtime class is exactly FileResponse can be equal. The same
        // instance is equal without any field checks.
        if (o != null && o.getClass().equals(FileResponse.class)) {
            if (this != o) {
                FileResponse other = (FileResponse) o;
                // Fields are compared one by one through ValueUtils.deepEquals, and the first
                // mismatch returns false.
                if (!ValueUtils.deepEquals(this.path, other.path)
                        || !ValueUtils.deepEquals(this.mimeType, other.mimeType)
                        || !ValueUtils.deepEquals(this.name, other.name)
                        || !ValueUtils.deepEquals(this.size, other.size)
                        || !ValueUtils.deepEquals(this.bytes, other.bytes)
                        || !ValueUtils.deepEquals(this.fileSelectorNativeException, other.fileSelectorNativeException)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is seeded with the class hash, and each field is folded in as (fieldHash +
        // hash) * 31, except the last field, which is added without the multiply.
        int hash = FileResponse.class.hashCode() * 31;
        hash = (ValueUtils.deepHash(this.path) + hash) * 31;
        hash = (ValueUtils.deepHash(this.mimeType) + hash) * 31;
        hash = (ValueUtils.deepHash(this.name) + hash) * 31;
        hash = (ValueUtils.deepHash(this.size) + hash) * 31;
        hash = (ValueUtils.deepHash(this.bytes) + hash) * 31;
        return ValueUtils.deepHash(this.fileSelectorNativeException) + hash;
    }

    @Override
    public final String toString() {
        // Arrays.toString lists every byte, so the text grows with the content. Null bytes print
        // as "null".
        String bytesText = Arrays.toString(this.bytes);
        return "FileResponse(path=" + this.path + ", mimeType=" + this.mimeType + ", name=" + this.name + ", size=" + this.size + ", bytes=" + bytesText + ", fileSelectorNativeException=" + this.fileSelectorNativeException + ")";
    }
}
