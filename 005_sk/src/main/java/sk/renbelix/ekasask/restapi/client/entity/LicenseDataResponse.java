/*
 * Collects license entries, each a triple of strings, in a public array that grows by one entry on
 * every addLicense call.
 */
package sk.renbelix.ekasask.restapi.client.entity;

import sk.renbelix.ekasask.fm.common.Function;

public class LicenseDataResponse {
    
    public LicenseResponse[] licenses;
    
    public LicenseDataResponse(){
        // Starting with an empty array rather than null gives addLicense a non-null array to join
        // onto.
        licenses = new LicenseResponse[0];
    }
    
    public void addLicense(String swType, String sn, String license){
        licenses = Function.concatWithCollection(licenses,new LicenseResponse[] {new LicenseResponse(swType,sn,license)});
    }
    
    public static class LicenseResponse{
        
        public String swType;
    
        public String sn;
        
        public String license;

        public LicenseResponse(String swType, String sn, String license) {
            this.swType = swType;
            this.sn = sn;
            this.license = license;
        }
        
    }
}
