/*
 * Receives a reply made of a success string and a Data object whose version is 0 when not sent.
 */
package com.melravio.melravio.data.response;

public class VersionResponse {
    private String success;
    private Data data;

    public String getSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public class Data{
     int version;

        public int getVersion() {
            return version;
        }
    }
}
