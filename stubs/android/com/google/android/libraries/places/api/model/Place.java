// Stand-in for com.google.android.libraries:places (this API is not served by the registry),
// written from its callers in this app (daftar_activity). A place with the fields the app asks
// for (address, position); it travels in Intents as a Parcelable.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class Place implements Parcelable {

    /**
     * Only two fields exist in this stub; the real Place.Field enum has many more, such as ID and
     * NAME.
     */
    public enum Field { ADDRESS, LAT_LNG }

    private final String address;
    private final LatLng latLng;

    /** address and latLng may be null when that field was not asked for. */
    public Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public String toString() {
        return "Place{address=" + address + ", latLng=" + latLng + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeParcelable(latLng, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            String address = in.readString();
            return new Place(address, in.readParcelable(LatLng.class.getClassLoader()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
