/*
 * Carries one snapshot of battery state and turns its raw values into display text. The main
 * constructor stores the readings. The Parcel constructor and writeToParcel move the same ten
 * fields through a Parcel, so the snapshot can travel inside a Bundle; both must handle the fields
 * in the same order and with the same types. The formatting methods read the stored fields: health
 * and status are BatteryManager codes, temperature is in tenths of a degree Celsius and time left
 * is in milliseconds, and localized text comes from the app's string resources. Only the
 * temperature unit flag can change after construction.
 */
package com.drabevik.pearl.service2;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabevik.pearl.R;

public class BatteryInfo implements Parcelable {

    /**
     * Format selectors for getTimeLeftString; any value other than STRING_SHORT or
     * STRING_VERY_SHORT, this one included, gets the long wording.
     */
    public static final int STRING_LONG         = 1;
    public static final int STRING_SHORT        = 2;
    public static final int STRING_VERY_SHORT   = 3;


    /**
     * Severity levels returned by getHealthState, derived from the BatteryManager health code.
     */
    public static final int STATE_NONE  = 1;
    public static final int STATE_FATAL = 2;
    public static final int STATE_WARN  = 3;
    public static final int STATE_GOOD  = 4;


    /**
     * Accuracy levels for the time-left estimate; the constructor forces the highest level when
     * the battery reports full.
     */
    public static final int ACC_NONE        = 0;
    public static final int ACC_VERY_LOW    = 1;
    public static final int ACC_LOW         = 2;
    public static final int ACC_MID         = 3;
    public static final int ACC_HIGH        = 4;
    public static final int ACC_VERY_HIGH   = 5;


    public final int status;
    public final int source;
    public final int accuracy;
    public final int level;
    public final long timeLeft;
    public final String tech;
    public final int health;
    public final int voltage;
    public final int temperature;
    /**
     * The only non-final field, flipped by toggleMetric; it picks Celsius or Fahrenheit in the
     * no-argument getTempString.
     */
    public boolean tempIsMetric;


    public BatteryInfo(int s, int sour, int a, int l, long t, String te, int h, int v, int tem, boolean m){
        status = s;
        source = sour;
        // A full battery overrides the accuracy passed in, so the accuracy field never reflects
        // the caller's value while status is FULL.
        accuracy = s == BatteryManager.BATTERY_STATUS_FULL ? ACC_VERY_HIGH : a;
        level = l;
        timeLeft = t;
        tech = te;
        health = h;
        voltage = v;
        temperature = tem;
        tempIsMetric = m;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any byte other than 1 decodes
     * as imperial.
     */
    public BatteryInfo(Parcel inc){
        status = inc.readInt();
        source = inc.readInt();
        accuracy = inc.readInt();
        level = inc.readInt();
        timeLeft = inc.readLong();
        tech = inc.readString();
        health = inc.readInt();
        voltage = inc.readInt();
        temperature = inc.readInt();
        tempIsMetric = inc.readByte() == 1;
    }

    public void toggleMetric(){
        tempIsMetric = !tempIsMetric;
    }

    public String getVoltageString(){
        return getVoltString(voltage);
    }

    /**
     * Values from 1 to 9 are shown as whole volts; larger values are treated as millivolts and
     * truncated to one decimal, e.g. 4187 / 100 = 41, then 41 / 10.0 = 4.1 V. Zero or negative
     * yields an empty string.
     */
    public static String getVoltString(int val){
        String ret;
        if (val > 0) {
            if (val < 10) {
                ret = val + " V";
            } else {
                ret = (val / 100 / 10.0) + " V";
            }
        } else {
            ret = "";
        }
        return ret;
    }

    /**
     * The GOOD code, and any code not listed here, maps to STATE_GOOD; only COLD is a warning.
     */
    public int getHealthState(){
        int ret;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                ret = STATE_NONE;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                ret = STATE_FATAL;
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                ret = STATE_WARN;
                break;
            default:
                ret = STATE_GOOD;
                break;
        }
        return ret;
    }

    public String getTempString(){
        return getTempString(temperature, tempIsMetric);
    }

    /**
     * The input is tenths of a degree Celsius, e.g. 285 gives 28.5 °C. For Fahrenheit, 28.5 × 9/5
     * + 32 = 83.3, and the ×10, int cast and /10 truncate rather than round to one decimal.
     */
    public static String getTempString(int temp, boolean metric){
        float celsius = temp / 10f;
        String ret;
        if (metric) {
            ret = celsius + " \u00B0C";
        } else {
            float fahrenheit = c2f(celsius);
            fahrenheit = ((int)(fahrenheit * 10)) / 10f;
            ret = fahrenheit + " \u00B0F";
        }
        return ret;
    }

    private static float c2f(float c){
        return((9f/5f) * c + 32);
    }

    /**
     * Unlisted health codes fall through to the same text as GOOD.
     */
    public String getHealthString(Context ctx){
        int code;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                code = R.string.batt_h_dead;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                code = R.string.batt_h_over_v;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                code = R.string.batt_h_over_h;
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                code = R.string.batt_h_failure;
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                code = R.string.batt_h_unknown;
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                code = R.string.batt_h_cold;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
            default:
                code = R.string.batt_h_good;
                break;
        }
        return ctx.getString(code);
    }

    /**
     * A FULL status takes precedence over any estimate, and a non-positive timeLeft shows the
     * "calculating" text. Otherwise milliseconds are split into days, hours and minutes. Example:
     * 7,200,000 ms is 7200 s, which is 120 min, so 2 h 0 m; the borrow below turns this into 1 h
     * 59 m, and the long form then uses left_hour with 59.
     */
    public String getTimeLeftString(Context ctx, int type) {
        String ret;
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            ret = ctx.getString(R.string.charged);
        } else if (timeLeft <= 0) {
            ret = ctx.getString(R.string.calc);
        } else {
            long seconds = timeLeft / 1000;

            // Reached when timeLeft is between 1 and 999 ms, since integer division by 1000 gives
            // 0.
            if (seconds <= 0) {
                ret = "--";
            } else {
                // The cast applies to seconds before the division, so the minute count is computed
                // in int arithmetic.
                int minutes = (int) seconds / 60;
                int hours = minutes / 60;
                minutes %= 60;

                int days = hours / 24;
                hours %= 24;

                // Shows "--" for under one minute and also for exact whole days, e.g. 86,400,000
                // ms gives 1 day, 0 h, 0 m.
                if (hours == 0 && minutes == 0) {
                    ret = "--";
                } else {
                    // Borrows a day into 23 hours so a zero hour count is never shown beside days,
                    // e.g. 2 d 0 h 5 m becomes 1 d 23 h 5 m.
                    if (days > 0 && hours == 0) {
                        days--;
                        hours = 23;
                    }
                    // Borrows an hour into 59 minutes so a zero minute count is never shown beside
                    // hours; this runs after the day borrow, so 23 hours from that step can drop
                    // to 22.
                    if (hours > 0 && minutes == 0) {
                        hours--;
                        minutes = 59;
                    }

                    // The short and very short forms use different resources for days and for
                    // hours, but share left_m for minutes only.
                    if (type == STRING_SHORT) {
                        if (days > 0) {
                            ret = ctx.getString(R.string.left_dh, days, hours);
                        } else if (hours > 0) {
                            ret = ctx.getString(R.string.left_hm, hours, minutes);
                        } else {
                            ret = ctx.getString(R.string.left_m, minutes);
                        }
                    } else if (type == STRING_VERY_SHORT){
                        if (days > 0) {
                            ret = ctx.getString(R.string.left_dh_s, days, hours);
                        } else if (hours > 0) {
                            ret = ctx.getString(R.string.left_hm_s, hours, minutes);
                        } else {
                            ret = ctx.getString(R.string.left_m, minutes);
                        }
                    } else{
                        // The long form picks singular or plural resources. left_day_hr takes no
                        // arguments, left_day gets only the hours and left_days_hr gets only the
                        // days.
                        if (days > 0) {
                            if (days == 1) {
                                if (hours == 1) {
                                    ret = ctx.getString(R.string.left_day_hr);
                                } else {
                                    ret = ctx.getString(R.string.left_day, hours);
                                }
                            } else {
                                if (hours == 1) {
                                    ret = ctx.getString(R.string.left_days_hr, days);
                                } else {
                                    ret = ctx.getString(R.string.left_days, days, hours);
                                }
                            }
                        } else {
                            if (hours > 0) {
                                if (hours == 1) {
                                    // With exactly one hour, only the minutes are passed to the
                                    // resource.
                                    ret = ctx.getString(R.string.left_hour, minutes);
                                } else {
                                    ret = ctx.getString(R.string.left_hours, hours, minutes);
                                }
                            } else {
                                ret = ctx.getString(R.string.left_min, minutes);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }



//=====================================================================================================================
// PARCELABLE STUFF

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int f) {
        out.writeInt(status);
        out.writeInt(source);
        out.writeInt(accuracy);
        out.writeInt(level);
        out.writeLong(timeLeft);
        out.writeString(tech);
        out.writeInt(health);
        out.writeInt(voltage);
        out.writeInt(temperature);
        out.writeByte((byte)(tempIsMetric ? 1 : 0));
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Creator<BatteryInfo> CREATOR = new Creator<BatteryInfo>() {
        @Override
        public BatteryInfo createFromParcel(Parcel source) {
            return new BatteryInfo(source);
        }
        @Override
        public BatteryInfo[] newArray(int size) {
            return new BatteryInfo[size];
        }
    };

}
