/*
 * A user profile whose string constants match its field names. toMap turns a user into a map keyed
 * by those constants.
 */
package com.evraro.caseopener3.model;

import java.util.HashMap;
import java.util.Map;

public class User {

    public static final String USERNAME = "username";
    public static final String EMAIL = "email";
    public static final String MONEY = "money";
    public static final String TIMESTAMP = "timestamp";
    public static final String LAST_JACKPOT = "lastJackpot";
    public static final String CASES_COUNT = "casesCount";
    public static final String MARKET_SOLD_COUNT = "marketSoldCount";
    public static final String DAYS_BONUS_COUNT = "daysBonusCount";

    public String username;
    public String email;
    public float money;
    public long timestamp;
    public long lastJackpot;
    /**
     * The counters start at zero, so a new user begins with no opened cases, market sales or bonus
     * days.
     */
    public long casesCount = 0;
    public long marketSoldCount = 0;
    public long daysBonusCount = 0;

    public User() {
    }

    /**
     * timestamp and lastJackpot are left at 0.
     */
    public User(String username, String email, float money) {
        this.username = username;
        this.email = email;
        this.money = money;
    }

    /**
     * All eight fields are always included, so the map covers the whole profile.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(USERNAME, username);
        result.put(EMAIL, email);
        result.put(MONEY, money);
        result.put(TIMESTAMP, timestamp);
        result.put(LAST_JACKPOT, lastJackpot);

        result.put(CASES_COUNT, casesCount);
        result.put(MARKET_SOLD_COUNT, marketSoldCount);
        result.put(DAYS_BONUS_COUNT, daysBonusCount);
        return result;
    }
}
