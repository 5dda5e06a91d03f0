/*
 * Parses an '&'-separated detection string into numeric fields and carries the result between
 * components as a Parcelable. setResult keeps the raw string, splits it, and uses the first token
 * (version) and, for version 2, the third token (industry) to choose which positions hold which
 * fields. A field the chosen layout does not include keeps its earlier value, which is -1 on a new
 * object. The Parcel constructor and writeToParcel must use the same field order, because a Parcel
 * holds values by position, not by name.
 */
package com.ixbevex.cameramodule.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    public DetectResult() {}

    /**
     * Reads the values in the exact order writeToParcel writes them, so a field added or reordered
     * in one must be changed in the other too.
     */
    public DetectResult(Parcel in) {
        version = in.readInt();
        country = in.readInt();
        industry = in.readInt();
        customer = in.readInt();
        product = in.readInt();
        mainCategory = in.readInt();
        subCategory = in.readInt();
        isVariable = in.readInt();
        isAdmin = in.readInt();
        isDigital = in.readInt();
        seq = in.readLong();
        detectResult = in.readString();
    }

    /**
     * -1 marks a field that no parse has set; getters return it as is, so callers must check for
     * -1.
     */
    private String detectResult = "";
    private int version = -1;
    private int country = -1;
    private int industry = -1;
    private int customer = -1;
    private int mainCategory = -1;
    private int subCategory = -1;
    private int product = -1;
    private int isVariable = -1;
    private int isAdmin = -1;
    private int isDigital = -1;
    private long seq = -1;


    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances and typed
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<DetectResult> CREATOR = new Parcelable.Creator<DetectResult>() {

        @Override
        public DetectResult createFromParcel(Parcel source) {
            return new DetectResult(source);
        }

        @Override
        public DetectResult[] newArray(int size) {
            return new DetectResult[size];
        }
    };

    // The result is '&'-separated; the field layout depends on version and industry.
    public void setResult(String result ) {
        // The raw string is stored before parsing, so getDetectResult returns the input even when
        // parsing fails; a null or empty input is stored and nothing is parsed.
        detectResult = result;
        if( detectResult != null && detectResult.length() > 0 ) {
            try {
                // Without any '&' nothing is parsed, and the numeric fields keep their previous
                // values instead of being reset.
                if (result.contains("&")) {
                    String arr[] = result.split("&");
                    version = Integer.parseInt(arr[0]);
                    // Version 2 puts country at index 1 and industry at index 2, followed by an
                    // industry-specific tail that always ends with seq.
                    if( version == 2 ) {
                        country = Integer.parseInt(arr[1]);
                        industry = Integer.parseInt(arr[2]);
                        if (industry == 0) {
                            customer = Integer.parseInt(arr[3]);
                            product = Integer.parseInt(arr[4]);
                            mainCategory = Integer.parseInt(arr[5]);
                            subCategory = Integer.parseInt(arr[6]);
                            isVariable = Integer.parseInt(arr[7]);
                            // Example "2&1&0&5&6&7&8&0&1&99" gives customer 5, product 6,
                            // mainCategory 7, subCategory 8, isVariable 0, isAdmin 1 and seq 99;
                            // with a non-zero isVariable there is no isAdmin token and seq sits at
                            // index 8.
                            if( isVariable == 0 ) {
                                isAdmin = Integer.parseInt(arr[8]);
                                seq = Long.parseLong(arr[9]);
                            }
                            else {
                                seq = Long.parseLong(arr[8]);
                            }
                        } else if (industry == 1) {
                            isVariable = Integer.parseInt(arr[3]);
                            customer = Integer.parseInt(arr[4]);
                            mainCategory = Integer.parseInt(arr[5]);
                            subCategory = Integer.parseInt(arr[6]);
                            product = Integer.parseInt(arr[7]);
                            isAdmin = Integer.parseInt(arr[8]);
                            seq = Long.parseLong(arr[9]);
                        } else if (industry == 2 || industry == 3 || industry == 7) {
                            customer = Integer.parseInt(arr[3]);
                            product = Integer.parseInt(arr[4]);
                            seq = Long.parseLong(arr[5]);
                        } else if (industry == 4) {
                            customer = Integer.parseInt(arr[3]);
                            mainCategory = Integer.parseInt(arr[4]);
                            product = Integer.parseInt(arr[5]);
                            seq = Long.parseLong(arr[6]);
                        } else if (industry == 5) {
                            customer = Integer.parseInt(arr[3]);
                            mainCategory = Integer.parseInt(arr[4]);
                            product = Integer.parseInt(arr[5]);
                            seq = Long.parseLong(arr[6]);
                        } else if (industry == 6) {
                            isVariable = Integer.parseInt(arr[3]);
                            customer = Integer.parseInt(arr[4]);
                            mainCategory = Integer.parseInt(arr[5]);
                            product = Integer.parseInt(arr[6]);
                            seq = Long.parseLong(arr[7]);
                        }
                        else {
                            customer = Integer.parseInt(arr[3]);
                            product = Integer.parseInt(arr[4]);
                            seq = Long.parseLong(arr[5]);
                        }
                    }
                    else if( version == 15 ) {
                        industry = Integer.parseInt(arr[1]);
                        isVariable = Integer.parseInt(arr[2]);
                        customer = Integer.parseInt(arr[3]);
                        product = Integer.parseInt(arr[4]);
                        seq = Long.parseLong(arr[5]);
                    }
                    else {
                        country = Integer.parseInt(arr[1]);
                        industry = Integer.parseInt(arr[2]);
                        customer = Integer.parseInt(arr[3]);
                        product = Integer.parseInt(arr[4]);
                        seq = Long.parseLong(arr[5]);
                    }
                }
            } catch (Exception e) {
                version = -1;
                country = -1;
                industry = -1;
                customer = -1;
                product = -1;
                mainCategory = -1;
                subCategory = -1;
                isVariable  = -1;
                isAdmin = -1;
                isDigital = -1;
                seq = -1;
            }
        }
    }

    public int getVersion() { return version; }

    public int getCountry() { return country; }

    public int getIndustry() { return industry; }

    public int getCustomer() { return customer; }

    public int getMainCategory() { return mainCategory; }

    public int getSubCategory() { return subCategory; }

    public int getProduct() { return product; }

    public int getIsVariable() { return isVariable; }

    public int getIsAdmin() { return isAdmin; }

    public int getIsDigital() { return isDigital; }

    public long getSeq() { return seq; }

    public String getDetectResult() { return detectResult; }

    @Override
    public String toString() {
        return "DetectResult{" +
                "detectResult='" + detectResult + '\'' +
                ", version=" + version +
                ", country=" + country +
                ", industry=" + industry +
                ", customer=" + customer +
                ", mainCategory=" + mainCategory +
                ", subCategory=" + subCategory +
                ", product=" + product +
                ", isVariable=" + isVariable +
                ", isAdmin=" + isAdmin +
                ", isDigital=" + isDigital +
                ", seq=" + seq +
                '}';
    }

    /**
     * Writes in the same order the Parcel constructor reads; flags are ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeInt(country);
        dest.writeInt(industry);
        dest.writeInt(customer);
        dest.writeInt(product);
        dest.writeInt(mainCategory);
        dest.writeInt(subCategory);
        dest.writeInt(isVariable);
        dest.writeInt(isAdmin);
        dest.writeInt(isDigital);
        dest.writeLong(seq);
        dest.writeString(detectResult);
    }
}
