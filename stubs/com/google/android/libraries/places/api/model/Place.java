package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK: the served
 * 6.x has no Autocomplete widget, and the place search is a Google service): a place a picker
 * returns in its result Intent, with its id and address.
 */
public abstract class Place implements Parcelable {

    /** The fields a search asks for. */
    public enum Field { ID, ADDRESS }

    public abstract String getId();

    public abstract String getAddress();

    public static Builder builder() {
        return new Builder();
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return builder().setId(in.readString()).setAddress(in.readString()).build();
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getId());
        out.writeString(getAddress());
    }

    public static final class Builder {
        private String id;
        private String address;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Place build() {
            String id = this.id;
            String address = this.address;
            return new Place() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getAddress() {
                    return address;
                }
            };
        }
    }
}
