/*
 * Holds a thumbnail's size and, when it has one, its page file reference, and converts both to and
 * from a JSON dictionary. The constructor requires "size" but reads "fileReference" only when it
 * is present. jsonRepresentationInternal writes them back the same way, so a thumbnail without a
 * reference round-trips without that key.
 */
package fi.selbenix.maggio.reader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generated, smaller copy of a page image.
 */
public class Thumbnail extends BaseModel {
    private Size mSize;
    private PageFileReference mFileReference;

    public Thumbnail() {
    }

    Thumbnail(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        // getJSONObject throws JSONException when "size" is missing, so every parsed thumbnail has
        // a size.
        mSize = new Size(dictionary.getJSONObject("size"));
        if (dictionary.has("fileReference")) {
            mFileReference = new PageFileReference(dictionary.getJSONObject("fileReference"));
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        // mSize is serialised without a null check, so a thumbnail made with the public
        // constructor needs setSize before this runs.
        dictionary.put("size", mSize.jsonRepresentation());
        if (mFileReference != null) {
            dictionary.put("fileReference", mFileReference.jsonRepresentation());
        }
        return dictionary;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }
}
