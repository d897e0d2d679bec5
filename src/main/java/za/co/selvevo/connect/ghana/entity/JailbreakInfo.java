package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;

/**
 * The results of a check of the device's integrity, as attribute values.
 */
public class JailbreakInfo extends ParcelableEntity {

    private JailbreakInfo(Parcel parcel) {
        super("jailbreak", parcel);
    }

    public static final Creator<JailbreakInfo> CREATOR = new Creator<JailbreakInfo>() {

        @Override
        public JailbreakInfo createFromParcel(Parcel parcel) {
            return new JailbreakInfo(parcel);
        }

        @Override
        public JailbreakInfo[] newArray(int length) {
            return new JailbreakInfo[length];
        }
    };
}
