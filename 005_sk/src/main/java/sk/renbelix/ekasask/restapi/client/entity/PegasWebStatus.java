/*
 * Models a status reply made of an action number, a status holding a code and error text, and a
 * free-form data payload, rendered to JSON by Gson.
 */
package sk.renbelix.ekasask.restapi.client.entity;

import com.google.gson.Gson;

public class PegasWebStatus {
    
    /**
     * Gson excludes static fields, so these constants reach the JSON only when one of them is
     * assigned to status.code.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_CONNECTION_ERROR = "CERROR";

    public class Status {

        public String code = STATUS_OK;
        public String error = "";

        public Status() {
        }

        public Status(String code, String error) {
            this.code = code;
            this.error = error;
        }
    }
    
    public PegasWebStatus(){
        status.code = STATUS_OK;
    }   
    
    public Integer action;
    public Status status = new Status();    
    public Object data;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
