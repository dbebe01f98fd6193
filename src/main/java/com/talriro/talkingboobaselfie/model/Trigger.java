/*
 * Describes what starts an action: a tap inside a rectangle, a shake or a rotation, read from an
 * INI section whose name becomes the trigger's name. It is Parcelable, writing fields in the order
 * the Parcel constructor reads them and sending the type as its int value.
 */
package com.talriro.talkingboobaselfie.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talriro.talkingboobaselfie.utility.L;

import org.ini4j.Profile;

public class Trigger implements Parcelable {

    /**
     * Each value equals its ordinal, and the Parcel constructor relies on this when it turns the
     * written int back into a constant through values(). Reordering or renumbering the constants
     * breaks that.
     */
    public enum TriggerType {
        UNDEFINED(0), TAP(1), SHAKE(2), ROTATE(3);

        private final int value;

        private TriggerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String name;
    public String actionName;
    public TriggerType type;
    //TAPS
    public int tapLeft, tapTop, tapWidth, tapHeight;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(actionName);
        // type must not be null here; the other two constructors always set it.
        dest.writeInt(type.getValue());
        dest.writeInt(tapLeft);
        dest.writeInt(tapTop);
        dest.writeInt(tapWidth);
        dest.writeInt(tapHeight);
    }

    public Trigger(Parcel in) {
        name = in.readString();
        actionName = in.readString();
        // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        type = TriggerType.values()[in.readInt()];
        tapLeft = in.readInt();
        tapTop = in.readInt();
        tapWidth = in.readInt();
        tapHeight = in.readInt();
    }

    public static final Parcelable.Creator<Trigger> CREATOR = new Parcelable.Creator<Trigger>(){
        public Trigger createFromParcel(Parcel in){
            return new Trigger(in);
        }
        public Trigger[] newArray(int size){
            return new Trigger[size];
        }
    };

    /**
     * type is matched ignoring case, so "TAP" and "tap" both work, and a missing type key throws
     * NullPointerException. Only taps read coordinates, and each of top, left, width and height
     * must be an integer string or parseInt throws. Other types keep the rectangle at 0, and
     * unknown type names become UNDEFINED.
     */
    public Trigger(Profile.Section section) {
        name = section.getName();
        actionName = section.get("action");
        String type = section.get("type");
        if (type.equalsIgnoreCase("tap")) {
            this.type = TriggerType.TAP;
            tapTop = Integer.parseInt(section.get("top"));
            tapLeft = Integer.parseInt(section.get("left"));
            tapWidth = Integer.parseInt(section.get("width"));
            tapHeight = Integer.parseInt(section.get("height"));
        } else if (type.equalsIgnoreCase("shake")) {
            this.type = TriggerType.SHAKE;
        } else if (type.equalsIgnoreCase("rotate")) {
            this.type = TriggerType.ROTATE;
        } else {
            this.type = TriggerType.UNDEFINED;
        }

        L.e("Loaded trigger: ", this);
    }

    public Trigger() {
        type = TriggerType.UNDEFINED;
        tapTop = 0;
        tapLeft = 0;
        tapWidth = 0;
        tapHeight = 0;
        name = null;
        actionName = null;
    }

    /**
     * UNDEFINED prints no action name, and only TAP prints the rectangle, in top, left, width,
     * height order.
     */
    @Override
    public String toString() {
        String name = this.name != null ? this.name : "<null>";
        String actionName = this.actionName != null ? this.actionName : "<null>";
        switch (type) {
            case UNDEFINED:
                return "Buba action trigger " + name + ", type: UNDEFINED";
            case TAP:
                return "Buba action trigger " + name + ", type: TAP, actionName" + actionName + ", params: " + tapTop + " " + tapLeft + " " + tapWidth + " " + tapHeight;
            case SHAKE:
                return "Buba action trigger " + name + ", type: SHAKE, actionName" + actionName;
            case ROTATE:
                return "Buba action trigger " + name + ", type: ROTATE, actionName" + actionName;
            default:
                return "Buba action trigger " + name + ", type: WRONG!, actionName" + actionName;
        }
    }
}
