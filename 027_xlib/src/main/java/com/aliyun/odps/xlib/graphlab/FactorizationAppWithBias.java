/*
 * Factorization app that also requires bias_U and bias_V outputs, each created with arguments 2
 * and 1 after the inherited tables.
 */
package com.aliyun.odps.xlib.graphlab;

class FactorizationAppWithBias extends FactorizationApp {
    public FactorizationAppWithBias() {
        registerParameter("bias_U", new OutputTableParameter().mandatory(true));
        registerParameter("bias_V", new OutputTableParameter().mandatory(true));
    }

    @Override
    protected void setup_tables() throws Exception {
        // Runs first so U, V and prediction are created before the bias tables.
        super.setup_tables();

        OutputTableParameter param = (OutputTableParameter)parameters.get("bias_U");
        param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 2, 1));
        param = (OutputTableParameter)parameters.get("bias_V");
        param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 2, 1));
    }
}
