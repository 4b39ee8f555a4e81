/*
 * Models a request header made of authorization and pos sub-objects plus a free-form data payload,
 * serialized to JSON by Gson with the field names as keys.
 */
package sk.renbelix.ekasask.restapi.client.entity;

import com.google.gson.Gson;

public class PegasWebHeader {
     public static class Authorization {

        public String username;
        public String password;
        public String token;

        public Authorization() {

        }
        
        public Authorization(String userName, String password, String token) {
            this.username = userName;
            this.password = password;
            this.token = token;
        }
    }

    public static class Pos {

        public String id;
        public String place;
        public String type;

        public Pos() {
            
        }
        
        public Pos(String id, String place, String type) {
            this.id = id;
            this.place = place;
            this.type = type;
        }
    }

    /**
     * Both sub-objects start as empty instances. With nothing set, toJson gives "authorization":{}
     * and "pos":{} because Gson skips their null fields, and it leaves data out while data is
     * null.
     */
    public Authorization authorization = new Authorization(); 
    public Pos pos = new Pos();
    public Object data;

    public PegasWebHeader() {
        
    }
    
    public String toJson() {
        return new Gson().toJson(this);
    }
}
