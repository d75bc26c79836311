/*
 * Holds a random forest model by its model table name alone, and renders that name either as a
 * short text summary or as JSON.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * For Random Forest
 */
public class RandomForestModel implements ClassificationModelInterface {
    String modelTableName = null;

    /** Constructor. */
    RandomForestModel(String modelTableName) {
        this.modelTableName = modelTableName;
    }

    /**
     * Get the model table name.
     * @return String
     */
    public String getModelTableName(){
        return modelTableName;
    }

    /** Pretty print-out. */
    @Override
    public String toString() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("Random Forest Model\n");
        sbd.append("----------------------------------------\n");
        String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
        sbd.append(tableNameInfo);
        return sbd.toString();
    }

    /**
     * Data model info in JSON format.
     */
    public String toJson() {
        // Serializes this object's fields with the shared Gson instance, so the JSON carries only
        // modelTableName.
        return  XLibConstant.GSON.toJson(this);
    }
    
    public String __repr__() {
        return toString();
    }
}
