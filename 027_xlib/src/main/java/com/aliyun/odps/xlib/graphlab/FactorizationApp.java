/*
 * Shared parameter set for factorization jobs: the training table and rank D are required,
 * validation and test inputs are optional, U and V outputs are required and prediction is
 * optional.
 */
package com.aliyun.odps.xlib.graphlab;

class FactorizationApp extends GraphLabApp {
    public FactorizationApp() {
        registerParameter("train", new InputTableParameter().mandatory(true));
        registerParameter("D", new IntParameter().mandatory(true));
        registerParameter("validate", new InputTableParameter());
        registerParameter("test", new InputTableParameter());
        registerParameter("U", new OutputTableParameter().mandatory(true));
        registerParameter("V", new OutputTableParameter().mandatory(true));
        registerParameter("prediction", new OutputTableParameter());
    }

    @Override
    protected void setup_tables() throws Exception {
        // D must be set before this runs; D = 20 builds U and V with 21 and 1.
        int d = (Integer)parameters.get("D").getValue();
        OutputTableParameter param = (OutputTableParameter)parameters.get("U");
        param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), d+1, 1));
        param = (OutputTableParameter)parameters.get("V");
        param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), d+1, 1));

        // prediction is optional, so its table is created only when set, with fixed arguments 3
        // and 2.
        param = (OutputTableParameter)parameters.get("prediction");
        if (param.isSet())
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 3, 2));
    }
}
