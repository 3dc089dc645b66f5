/*
 * A plain mutable holder for one issue's identity, product ids, process state, encryption IV,
 * cover image URLs and sizes; it is filled field by field with no validation, and unset fields
 * stay null.
 */
package fi.selbenix.maggio.library.loader;

import android.net.Uri;

import fi.selbenix.richiekit.IntSize;

public class IssueLoadInfo {
    public Uri uri;
    public String productTag;
    public String guid;
    public String name;
    public String description;
    public String bundleProductId;
    public String[] subscriptionProductIds;
    public String singleProductId;
    public String processState;
    public String encryptionIV;
    public String productName;
    public String purchasesDescription;
    public String largeCoverImageUrl;
    public String smallCoverImageUrl;
    public IntSize largeCoverImageSize;
    public IntSize smallCoverImageSize;
}
