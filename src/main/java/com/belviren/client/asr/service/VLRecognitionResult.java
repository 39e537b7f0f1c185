/*
 * Carries one recognized text string across process boundaries as a Parcelable; the parcel
 * constructor and writeToParcel must read and write fields in the same order.
 */
package com.belviren.client.asr.service;

import android.os.Parcel;
import android.os.Parcelable;

public class VLRecognitionResult implements Parcelable {

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<VLRecognitionResult> CREATOR = new Parcelable.Creator<VLRecognitionResult>() {
        @Override
        public VLRecognitionResult createFromParcel(Parcel parcel) {
            return new VLRecognitionResult(parcel);
        }

        @Override
        public VLRecognitionResult[] newArray(int size) {
            return new VLRecognitionResult[size];
        }
    };

    public final String mText;

    VLRecognitionResult(Parcel parcel) {
        // A null string written by writeToParcel reads back as null.
        mText = parcel.readString();
    }

    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mText);
    }
    
    @Override
    public String toString() {
        return "[text=" + mText + "]";
    }
}
