/*
 * Holds one named animation segment with integer start and end times, built from an ini section, a
 * parcel or the empty constructor. It implements Parcelable so actions can be passed between
 * Android components.
 */
package com.talriro.talkingboobaselfie.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talriro.talkingboobaselfie.utility.L;

import org.ini4j.Profile;

public class Action implements Parcelable {

    public String name;
    public int startTime;
    public int endTime;

    /**
     * Takes the name from the section header. A missing or non-numeric start_time or end_time
     * makes parseInt throw, and loadActions in AppConfig catches that and returns false.
     */
    public Action(Profile.Section section) {
        name = section.getName();
        startTime = Integer.parseInt(section.get("start_time"));
        endTime = Integer.parseInt(section.get("end_time"));

        L.e("Loaded action: ", this);
    }

    @Override
    public String toString() {
        return "Buba action: " + (name == null ? "<null>" : name) + ", start: " + startTime + ", end: " + endTime;
    }

    public Action() {
        this.name = null;
        this.startTime = 0;
        this.endTime = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(startTime);
        parcel.writeInt(endTime);
    }

    /**
     * Reads name, startTime and endTime in the same order writeToParcel writes them; changing
     * either side alone shifts values between fields.
     */
    public Action(Parcel parcel) {
        name = parcel.readString();
        startTime = parcel.readInt();
        endTime = parcel.readInt();
    }

    public static final Parcelable.Creator<Action> CREATOR
            = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

}
