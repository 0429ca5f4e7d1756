/*
 * Parcelable holder for a voice notification's title, content, subtitle and icon. The icon is kept
 * as PNG bytes instead of a Bitmap: setIcon decodes a drawable resource and stores its bytes, and
 * getIcon turns them back into a Bitmap. writeToParcel and readFromParcel carry the four fields in
 * one fixed order. CREATOR builds instances through the protected Parcel constructor.
 */
package com.nornenex.bookread.voice.bean;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.nornenex.bookread.page.BitmapUtils;

public class VoiceNotificationBean implements Parcelable {
    /**
     * Only these bytes are stored; getIcon decodes a new Bitmap from them on every call.
     */
    private byte[] iconData;
    private String title;
    private String content;
    private String subtitle;

    public VoiceNotificationBean() {}

    protected VoiceNotificationBean(Parcel in) {

    }

    public static final Creator<VoiceNotificationBean> CREATOR = new Creator<VoiceNotificationBean>() {
        @Override
        public VoiceNotificationBean createFromParcel(Parcel in) {
            return new VoiceNotificationBean(in);
        }

        @Override
        public VoiceNotificationBean[] newArray(int size) {
            return new VoiceNotificationBean[size];
        }
    };

    public String getSubtitle() {
        return this.subtitle;
    }

    //region  setIcon
    public void setIcon(Resources resources, int i) {

        // The resource is decoded, converted to PNG bytes, and only then recycled, since the bytes
        // are all that is kept.
        Bitmap bitmapDecodeResource = BitmapFactory.decodeResource(resources, i);
        byte[] bitmapToBytes = BitmapUtils.toPngBytes(bitmapDecodeResource);
        if (!bitmapDecodeResource.isRecycled()) {
            bitmapDecodeResource.recycle();
        }
        this.iconData = bitmapToBytes;
    }
    //endregion

    //region  getTitle
    public String getTitle() {
        return this.title;
    }
    //endregion

    //region  getContent
    public String getContent() {
        return this.content;
    }
    //endregion

    //region  getIcon 返回bitmap
    public Bitmap getIcon() {
        return BitmapUtils.decodeBytes(this.iconData);
    }
    //endregion

    //region  setSubtitle
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    //endregion

    public void readFromParcel(Parcel parcel) {
        // Reads in the order writeToParcel writes: icon bytes, title, content, subtitle; both
        // methods must change together.
        this.iconData = parcel.createByteArray();
        this.title = parcel.readString();
        this.content = parcel.readString();
        this.subtitle = parcel.readString();
    }

    //region  setTitle
    public void setTitle(String title) {
        this.title = title;
    }
    //endregion

    //region  setContent
    public void setContent(String content) {
        this.content = content;
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here must match readFromParcel, or strings land in the wrong fields.
        parcel.writeByteArray(this.iconData);
        parcel.writeString(this.title);
        parcel.writeString(this.content);
        parcel.writeString(this.subtitle);
    }
}
