/*
 * Holds one discount step of a price, an amount paired with a quantity, and carries both through a
 * Parcel.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;

public class PriceDiscount implements Parcelable {

    public float amount;

    public int quantity;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Writes quantity before amount, and the private constructor reads them in that same
        // order. Both sides must change together.
        dest.writeInt(quantity);
        dest.writeFloat(amount);
    }

    public static final Creator<PriceDiscount> CREATOR = new Creator<PriceDiscount>() {
        @Override
        public PriceDiscount createFromParcel(Parcel source) {
            return new PriceDiscount(source);
        }

        @Override
        public PriceDiscount[] newArray(int size) {
            return new PriceDiscount[size];
        }
    };

    private PriceDiscount(Parcel parcel) {
        quantity = parcel.readInt();
        amount = parcel.readFloat();
    }

    public PriceDiscount() {

    }
}
