/*
 * Parcelable holder of playback parameters: volume, speed and voice name as plain values, plus a
 * list of PlaybackState segments. Only voiceName, speed and volume are written to and read from a
 * Parcel; segments is set and returned by reference through its setter and getter. CREATOR
 * rebuilds instances through the private Parcel constructor, which delegates to readFromParcel.
 */
package com.nornenex.bookread.voice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.nornenex.bookread.voice.PlaybackState;

import java.util.List;

public class VoiceParamsBean implements Parcelable {
    private int volume;
    private int speed;
    private String voiceName;
    private List<PlaybackState> segments;

    //region  getSpeed
    public int getSpeed() {
        return this.speed;
    }
    //endregion

    public List<PlaybackState> getSegments() {
        return this.segments;
    }

    public void setSegments(List<PlaybackState> list) {
        this.segments = list;
    }

    //region  setSpeed
    public void setSpeed(int i) {
        this.speed = i;
    }
    //endregion

    //region  getVoiceName
    public String getVoiceName() {
        return this.voiceName;
    }
    //endregion

    //region  getVolume
    public int getVolume() {
        return this.volume;
    }
    //endregion

    public void readFromParcel(Parcel parcel) {
        // Same order as writeToParcel: voiceName, speed, volume; reordering the two ints on one
        // side only makes speed and volume trade values.
        this.voiceName = parcel.readString();
        this.speed = parcel.readInt();
        this.volume = parcel.readInt();
    }

    //region  setVoiceName
    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }
    //endregion

    //region  setVolume
    public void setVolume(int i) {
        this.volume = i;
    }
    //endregion

    public static final Creator<VoiceParamsBean> CREATOR = new Creator<VoiceParamsBean>() {
        @Override
        public VoiceParamsBean createFromParcel(Parcel source) {
            return new VoiceParamsBean(source);
        }

        @Override
        public VoiceParamsBean[] newArray(int size) {
            return new VoiceParamsBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.voiceName);
        parcel.writeInt(this.speed);
        parcel.writeInt(this.volume);
    }

    private VoiceParamsBean(Parcel parcel) {
        readFromParcel(parcel);
    }
    /**
     * Builds an instance in code; fields stay 0 or null until set.
     */
    public VoiceParamsBean() { }
}
