package com.brarolix.hkr.bigdata.intest.domain;

/**
 * One telemetry record of a vehicle. DataHubWriter reads every declared field by reflection and
 * matches its lower-cased name to a column of the stream schema; the field values' toString()
 * must parse as the column type (dates as yyyy-MM-dd HH:mm:ss).
 */
public class RecordSchema {

    /**
     * The field names, not getters, decide which columns are filled; only vin has a getter. The
     * test reads the record back from partition pt=<vin>.
     */
    private String vin;
    private String collectTime;
    private Double speed;
    private Long mileage;
    private Boolean charging;

    public RecordSchema(String vin, String collectTime, Double speed, Long mileage, Boolean charging) {
        this.vin = vin;
        this.collectTime = collectTime;
        this.speed = speed;
        this.mileage = mileage;
        this.charging = charging;
    }

    public String getVin() {
        return vin;
    }

    @Override
    public String toString() {
        return "RecordSchema{vin=" + vin + ", collectTime=" + collectTime + ", speed=" + speed
               + ", mileage=" + mileage + ", charging=" + charging + "}";
    }
}
