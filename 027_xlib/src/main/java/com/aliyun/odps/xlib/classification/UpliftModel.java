/*
 * Wraps an uplift model table, verified by its metadata tag, together with the training options
 * read from its "p=param" partition. Uplift.predict and Uplift.importance read option.mTree from
 * it.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;

public class UpliftModel {

    String modelTableName = null;
    Uplift.UpliftOption option;

    /**
     * Throws unless the metadata parses to model name uplift, which includes missing metadata.
     * Otherwise it reads one record from "p=param" and parses its first field as the UpliftOption
     * JSON.
     */
    UpliftModel(String tableName) throws Exception {
        modelTableName = tableName;

        String json = XLibMeta.getXlibMeta(modelTableName);
        XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
        if (xmeta != null && xmeta.model != null && xmeta.model.name == XLibMetaModelNode.ModelName.uplift) {
            // training options are stored in the param partition
            OdpsTableInputStream xti = new OdpsTableInputStream(new OdpsTable(modelTableName), "p=param", 1);
            ArrayList r = xti.getRecordTemplate();
            xti.read(r);
            xti.close();

            option = XLibConstant.GSON.fromJson(r.get(0).toString(), Uplift.UpliftOption.class);


        } else {
            throw new Exception("" + modelTableName + " is not uplift model");
        }
    }

    public String getModelTableName() {
        return modelTableName;
    }



    @Override
    public String toString() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("Uplift Model\n");
        sbd.append("----------------------------------------\n");
        String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
        sbd.append(tableNameInfo);
        return sbd.toString();
    }


    /**
     * Serializes the table name and the loaded options.
     */
    public String toJson() {
        return XLibConstant.GSON.toJson(this);
    }

    public String __repr__() {
        return this.toString();
    }

}
