/*
 * Holds the camera preview layout values (portrait flag, display and layout orientation, cover and
 * preview sizes) as public fields, and flattens them into a Parcel so they can be put in a Bundle.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package pt.aldalor.thesam.photos.camera.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sizes and orientations of the camera preview, kept by TakeAPhoto across a recreated view.
 */
public class ImageParameters implements Parcelable {

    public boolean mIsPortrait;

    public int mDisplayOrientation;
    public int mLayoutOrientation;

    public int mCoverHeight, mCoverWidth;
    public int mPreviewHeight, mPreviewWidth;

    public ImageParameters() {
    }

    protected ImageParameters(Parcel in) {
        // The boolean travels as a byte: writeToParcel writes 1 or 0 and any nonzero byte reads
        // back as true.
        mIsPortrait = in.readByte() != 0;
        mDisplayOrientation = in.readInt();
        mLayoutOrientation = in.readInt();
        mCoverHeight = in.readInt();
        mCoverWidth = in.readInt();
        mPreviewHeight = in.readInt();
        mPreviewWidth = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field; a new field has to go in
        // the same place in both.
        dest.writeByte((byte) (mIsPortrait ? 1 : 0));
        dest.writeInt(mDisplayOrientation);
        dest.writeInt(mLayoutOrientation);
        dest.writeInt(mCoverHeight);
        dest.writeInt(mCoverWidth);
        dest.writeInt(mPreviewHeight);
        dest.writeInt(mPreviewWidth);
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so there are no special contents to flag.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel in) {
            return new ImageParameters(in);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };
}
