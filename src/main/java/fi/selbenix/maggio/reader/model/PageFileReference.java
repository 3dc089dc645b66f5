/*
 * Holds the relative paths of a page's image and its optional content data file, plus the image
 * type, and converts them to and from a JSON dictionary for storage.
 */
package fi.selbenix.maggio.reader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files of a page image: the image and, optionally, its links file. Paths are relative to the
 * issue base path.
 */
public class PageFileReference extends BaseModel {

    public enum PageFileReferenceType {
        /**
         * The only type; its extension is "jpg", while JSON stores the constant's name, "JPEG".
         */
        JPEG("jpg");

        private final String mFileExtension;

        PageFileReferenceType(String fileExtension) {
            mFileExtension = fileExtension;
        }

        public String getFileExtension() {
            return mFileExtension;
        }
    }

    private String mFilePath;
    private String mContentDataPath;
    private PageFileReferenceType mType = PageFileReferenceType.JPEG;

    public PageFileReference() {
    }

    PageFileReference(JSONObject dictionary) throws JSONParsingException, JSONException {
        super(dictionary);
        // A missing path reads back as null.
        mFilePath = dictionary.optString("filePath", null);
        mContentDataPath = dictionary.optString("contentDataPath", null);
        // type is required here: a missing key or an unknown name throws.
        mType = PageFileReferenceType.valueOf(dictionary.getString("type"));
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject dictionary = super.jsonRepresentationInternal();
        // Android's org.json put with a null value removes the key, so a null path is left out and
        // the constructor later reads it back as null.
        dictionary.put("filePath", mFilePath);
        dictionary.put("contentDataPath", mContentDataPath);
        dictionary.put("type", mType.name());
        return dictionary;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }
}
