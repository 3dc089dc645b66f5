/*
 * Carries what is needed to open one issue: its content URI, whether it has an iv value, the
 * purchase identifiers and the display fields. It is Parcelable, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order; CREATOR rebuilds instances through
 * that constructor. containsIapProducts tells whether any single, bundle or subscription product
 * is present, and toString lists the fields except the large cover URL and size.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.richiekit.IntSize;

import java.util.Arrays;

public class IssueOpenMeta implements Parcelable {

    /**
     * Parcelable needs a public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<IssueOpenMeta> CREATOR = new Parcelable.Creator<IssueOpenMeta>() {
        @Override
        public final IssueOpenMeta createFromParcel(final Parcel in) {
            return new IssueOpenMeta(in);
        }

        @Override
        public final IssueOpenMeta[] newArray(final int size) {
            return new IssueOpenMeta[size];
        }
    };

    /**
     * Package-private and final, so they are read directly within this package and never change
     * after construction.
     */
    final Uri uri;
    final boolean hasEncryptionKeys;
    final String productTag;
    final String singleProductIdentifier;
    final String bundleProductIdentifier;
    final String[] subscriptionProductIdentifiers;
    final String purchasesDescription;
    final String productName;
    final String name;
    final String largeCoverImageUrl;
    final IntSize largeCoverImageSize;
    final String description;

    public IssueOpenMeta(final Uri uri, final boolean hasEncryptionKeys, final String productTag, final String singleProductIdentifier,
        final String bundleProductIdentifier, final String[] subscriptionProductIdentifiers, final String purchasesDescription,
        final String productName, final String name, final String largeCoverImageUrl, final IntSize largeCoverImageSize, String description) {
        this.uri = uri;
        this.hasEncryptionKeys = hasEncryptionKeys;
        this.productTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        this.productName = productName;
        this.name = name;
        this.largeCoverImageUrl = largeCoverImageUrl;
        this.largeCoverImageSize = largeCoverImageSize;
        this.description = description;
    }

    /**
     * The product tag plays no part here, and a non-null but empty subscription array still counts
     * as having products.
     */
    public boolean containsIapProducts() {
        return singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeValue records a type tag with the value; for largeCoverImageSize below, it throws a
        // RuntimeException unless IntSize is a type Parcel.writeValue accepts.
        dest.writeValue(uri);
        // The boolean is stored as a byte 1 or 0 and read back as any non-zero value.
        dest.writeByte((byte) (hasEncryptionKeys ? 1 : 0));
        dest.writeString(productTag);
        dest.writeString(singleProductIdentifier);
        dest.writeString(bundleProductIdentifier);
        // A null array is written as length -1, and createStringArray turns that back into null,
        // so "no subscriptions" survives the round trip.
        dest.writeStringArray(subscriptionProductIdentifiers);
        dest.writeString(purchasesDescription);
        dest.writeString(productName);
        dest.writeString(name);
        dest.writeString(largeCoverImageUrl);
        dest.writeValue(largeCoverImageSize);
        dest.writeString(description);
    }

    @Override
    public String toString() {
        return "IssueOpenMeta{" +
            "uri=" + uri +
            ", hasEncryptionKeys=" + hasEncryptionKeys +
            ", productTag='" + productTag + '\'' +
            ", singleProductIdentifier='" + singleProductIdentifier + '\'' +
            ", bundleProductIdentifier='" + bundleProductIdentifier + '\'' +
            ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers) +
            ", purchasesDescription='" + purchasesDescription + '\'' +
            ", productName='" + productName + '\'' +
            ", name='" + name + '\'' +
            ", description='" + description + '\'' +
            '}';
    }

    /**
     * Reads in exactly the order writeToParcel writes; the class loaders are passed so readValue
     * can rebuild the Uri and IntSize objects.
     */
    protected IssueOpenMeta(final Parcel in) {
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        hasEncryptionKeys = in.readByte() != 0;
        productTag = in.readString();
        singleProductIdentifier = in.readString();
        bundleProductIdentifier = in.readString();
        subscriptionProductIdentifiers = in.createStringArray();
        purchasesDescription = in.readString();
        productName = in.readString();
        name = in.readString();
        largeCoverImageUrl = in.readString();
        largeCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
        description = in.readString();
    }
}
