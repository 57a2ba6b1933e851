/*
 * Immutable value describing one document: its Uri, its name, and whether it is a directory or
 * virtual, compared by all four fields.
 */
package unnamed;

import android.net.Uri;

public final class DocumentInfo {
    public final Uri uri;
    public final String name;
    public final boolean directory;
    public final boolean virtual;

    public DocumentInfo(Uri uri, String name, boolean directory, boolean virtual) {
        this.uri = uri;
        this.name = name;
        this.directory = directory;
        this.virtual = virtual;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentInfo)) {
            return false;
        }
        DocumentInfo document = (DocumentInfo) o;
        return this.uri.equals(document.uri) && this.name.equals(document.name) && this.directory == document.directory && this.virtual == document.virtual;
    }

    @Override
    public final int hashCode() {
        int hash = this.uri.hashCode();
        // Folds the fields in declaration order with multiplier 31, as ((uri*31 + name)*31 +
        // directory)*31 + virtual, so documents that are equal hash alike; a null uri or name
        // makes equals and hashCode throw.
        return Boolean.hashCode(this.virtual) + ((Boolean.hashCode(this.directory) + ((this.name.hashCode() + (hash * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Document(uri=" + this.uri + ", name=" + this.name + ", directory=" + this.directory + ", virtual=" + this.virtual + ")";
    }
}
