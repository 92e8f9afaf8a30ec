/*
 * Holds one match row from the event feed, keeping every value as the string the server sent. Only
 * id and score survive the trip to JSON and back, which is all that duplicate-notification checks
 * compare. The region is normalised when it is set.
 */
package com.example.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Record {
    private static final String JSON_ID = "id";
    private static final String JSON_SCORE = "score";
    private String mId;
    private String mHome;
    private String mAway;
    private String mScore;
    private String mHT;
    private String mPower;
    private String mBetfair;
    private String mTime;
    private String mRegion;

    public Record() {
    }

    /**
     * Both keys must be present; getString throws JSONException otherwise. All other fields stay
     * null.
     */
    public Record(JSONObject json) throws JSONException {
        mId = json.getString(JSON_ID);
        mScore = json.getString(JSON_SCORE);
    }

    public JSONObject notifToJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ID, mId);
        json.put(JSON_SCORE, mScore);

        return json;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setHome(String home) {
        mHome = home;
    }

    public String getHome() {
        return mHome;
    }

    public void setAway(String away) {
        mAway = away;
    }

    public String getAway() {
        return mAway;
    }

    public void setScore(String score) {
        mScore = score;
    }

    public String getScore() {
        return mScore;
    }

    public void setHT(String ht) {
        mHT = ht;
    }

    public String getHT() {
        return mHT;
    }

    public void setPower(String power) {
        mPower = power;
    }

    public String getPower() {
        return mPower;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getTime() {
        return mTime;
    }

    public void setBetfair(String bf) {
        mBetfair = bf;
    }

    public String getBetfair() {
        return mBetfair;
    }

    public void setRegion(String region) {
        // Keeps the text before the first '.', lowercased, e.g. "Saudi Arabia. League" becomes
        // "saudi arabia" and then "saudi_arabia". A value with no '.' gives indexOf -1, and
        // substring then throws StringIndexOutOfBoundsException.
        String substrRegion = region.substring(0, region.indexOf(".")).toLowerCase();
        // Only the names listed get rewritten; any other name, such as "england", is stored as it
        // is.
        if (substrRegion.equals("south korea")) {
            substrRegion = "south_korea";
        }
        else if (substrRegion.equals("saudi arabia")) {
            substrRegion = "saudi_arabia";
        }
        else if (substrRegion.equals("czech rep")) {
            substrRegion = "czech_rep";
        }
        else if (substrRegion.equals("hong kong")) {
            substrRegion = "hong_kong";
        }
        else if (substrRegion.equals("macedonia fyr")) {
            substrRegion = "macedonia";
        }
        else if (substrRegion.equals("south africa")) {
            substrRegion = "south_africa";
        }
        else if (substrRegion.equals("el salvador")) {
            substrRegion = "salvador";
        }
        mRegion = substrRegion;
    }

    public String getRegion() {
        return mRegion;
    }

}
