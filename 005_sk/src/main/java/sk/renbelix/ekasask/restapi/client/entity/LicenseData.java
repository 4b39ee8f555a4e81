/*
 * Holds two strings set through a chained builder and turns them into JSON with Gson, with the
 * field names becoming the keys.
 */
package sk.renbelix.ekasask.restapi.client.entity;

import com.google.gson.Gson;

public class LicenseData {
    
    public String swType;
    public String sn;
    
    public LicenseData(Builder builder) {       
        swType = builder.swType;
        sn = builder.sn;
    } 
    public static class Builder {

        /**
         * Both values default to empty strings, so unset values appear as "". A null passed to a
         * setter is left out of the JSON by Gson.
         */
        String swType = "";
        String sn = "";

        public Builder setSwType(String swType) {
            this.swType = swType;
            return this;
        }

        public Builder setSn(String sn) {
            this.sn = sn;
            return this;
        }

        public LicenseData build() {
            return new LicenseData(this);
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }    
}
