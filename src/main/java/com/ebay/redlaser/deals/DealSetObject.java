/*
 * Carries four descriptive strings for a deal set and makes them Parcelable so they can travel in
 * intents or bundles. writeToParcel and the private Parcel constructor must keep the same field
 * order, since strings are read back by position, and CREATOR is how Android reaches that
 * constructor.
 */
package com.ebay.redlaser.deals;

import android.os.Parcel;
import android.os.Parcelable;

public class DealSetObject implements Parcelable
{
	private String settype;
    private String setname;
    private String displayName;
    private String availability;
    
    
    public String getSettype() {
        return settype;
    }

    public void setSettype(String settype) {
        this.settype = settype;
    }

    public String getSetname() {
        return setname;
    }

    public void setSetname(String setname) {
        this.setname = setname;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }
	
	public DealSetObject()
	{
		
	}

	@Override
	public int describeContents() {
		
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(settype);
        dest.writeString(setname);
        dest.writeString(displayName);
        dest.writeString(availability);
	}
 
	public static final Parcelable.Creator<DealSetObject> CREATOR = new Parcelable.Creator<DealSetObject>() {
        @Override
        public DealSetObject createFromParcel(Parcel in) {
            return new DealSetObject(in);
        }
 
        @Override
        public DealSetObject[] newArray(int size) {
            // Returns an array of the requested size with null entries, as the Parcelable.Creator
            // contract expects.
            return new DealSetObject[size];
        }
    };
	
    /**
     * Reads in exactly the order writeToParcel writes: settype, setname, displayName,
     * availability.
     */
    private DealSetObject(Parcel in) {
    	settype = in.readString();
    	setname = in.readString();
    	displayName = in.readString();
    	availability = in.readString();
    }
}
