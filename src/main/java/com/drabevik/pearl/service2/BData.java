/*
 * Plain holder of battery readings and of battery and charger names, with public mutable fields
 * and no behavior.
 */
package com.drabevik.pearl.service2;

class BData {

    public int batteryLevel;
    public int batteryHealth;
    public int batteryVoltage;
    public int batteryTemperature;
    public int batteryTime;
    public int status;

    public String batteryName;
    public String chargerName;

}
