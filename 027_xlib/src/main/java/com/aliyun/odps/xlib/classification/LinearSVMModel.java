/*
 * Wraps a linear SVM model table by name and renders its stored config as a readable report or as
 * JSON. The config is read lazily by the first toString or toJson call and kept in modelConf for
 * later calls. If reading fails, both methods return an empty string. Because modelConf then stays
 * null, the next call tries again.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.util.XLibConstant;

public class LinearSVMModel implements ClassificationModelInterface {
    private String modelTableName;
    private LinearSvmModelConfig modelConf = null;
    public String getModelTableName() {
        return modelTableName;
    }

    public LinearSVMModel(String modelTableName) {
        this.modelTableName = modelTableName;
    }


    /**
     * Succeeds immediately when the config is cached. Otherwise it requires a non-null name that
     * LinearSVM.isSVMModel accepts, then reads the config. Any exception has its stack trace
     * printed and yields false instead of being rethrown.
     */
    private boolean loadModelConf()
    {
        boolean isOk = false;
        if (null == modelConf) {
            try {
                if (null == modelTableName) {
                    throw new Exception("modelTableName is null !");
                }
                if (!LinearSVM.isSVMModel(modelTableName)) {
                    throw new Exception(modelTableName + " is not a svm model");
                }
                modelConf = LinearSvmModelConfig.readLinearSvmModelConfig(modelTableName);
                isOk = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            isOk = true;
        }
        return isOk;
    }
    @Override
    public String toString() {
        StringBuilder sbd = new StringBuilder();
        if (!loadModelConf()) {
            return sbd.toString();
        }
        sbd.append("Linear SVM Model\n");
        sbd.append("----------------------------------------\n");
        String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
        sbd.append(tableNameInfo);
        // Gson yields null for blank JSON, so modelConf may be null even after a load that
        // returned true; the report then stops after the table name.
        if (null != modelConf) {

            String tableVersionInfo = "Model Version: " + modelConf.version + "\n";
            sbd.append(tableVersionInfo);

            String tableTypeInfo = "Train Table Type: " + modelConf.format + "\n";
            sbd.append(tableTypeInfo);

            sbd.append("----------------------------------------\n");

            String labelInfo = "Label Number: " + modelConf.targetValuesSize + "\n" +
                    "Label Column Name: " + modelConf.targetName + "\n" +
                    "Label Column Type: " + modelConf.targetType + "\n";
            String featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";

            sbd.append(labelInfo);
            sbd.append(featureInfo);
            sbd.append("----------------------------------------\n");

            sbd.append("Label Value\t\t\tLabel Index\n");
            // targetValuesSize and featuresSize serve as loop bounds, so each must not exceed the
            // length of its array, or indexing throws.
            for(int i=0; i<modelConf.targetValuesSize; i++) {
                sbd.append(modelConf.targetValueList[i].targetValue);
                sbd.append("\t\t\t");
                sbd.append(modelConf.targetValueList[i].targetIndex);
                sbd.append("\n");
            }
            sbd.append("----------------------------------------\n");

            sbd.append("Feature Name: ");
            // A comma goes before every name except the first, e.g. x1,x2,x3.
            for(int i=0; i<modelConf.featuresSize; i++) {
                if (i != 0) {
                    sbd.append(",");
                }
                sbd.append(modelConf.featuresList[i]);
            }
            sbd.append("\n");

        }
        return sbd.toString();
    }

    public String toJson() {
        if (!loadModelConf()) {
            return "";
        }
        // The config is loaded first so it is present when this whole object is serialized.
        return (XLibConstant.GSON.toJson(this));
    }

    /**
     * Python-style alias for toString.
     */
    public String __repr__() {
        return toString();
    }
}
