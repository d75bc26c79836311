/*
 * Static entry points for matrix factorization jobs. Svd is a standalone app with row and column
 * counts and three output tables. Every other class here extends FactorizationApp or
 * FactorizationAppWithBias, so it inherits train, D, U, V and the optional validate, test and
 * prediction parameters, and sets only its job uri, method name and extra option names. Each of
 * those algorithms has two wrappers: a short one for training only and a long one that also names
 * validation, test and prediction tables.
 */
package com.aliyun.odps.xlib.graphlab;

import java.util.Map;

public class CollaborativeFilting {

    /*
     * svd related
     */

    public static class Svd extends GraphLabApp {
        /**
         * matrix, rows, cols, nsv and all three output tables are mandatory; rows and cols are
         * LongParameter, nsv is IntParameter.
         */
        public Svd() {
            uri = "package://odps_xlib_graphlab_a/svd";
            method = "svd";
            registerParameter("matrix", new InputTableParameter().mandatory(true));
            registerParameter("rows", new LongParameter().mandatory(true));
            registerParameter("cols", new LongParameter().mandatory(true));
            registerParameter("nsv", new IntParameter().mandatory(true));
            registerParameter("U", new OutputTableParameter().mandatory(true));
            registerParameter("S", new OutputTableParameter().mandatory(true));
            registerParameter("V", new OutputTableParameter().mandatory(true));

            // Extra option names for svd; spectral_clustring supplies nv, max_iter and
            // ortho_repeats from this list.
            registerExtraParameters(new String[]{
                "debug",
                "unittest",
                "max_iter",
                "ortho_repeats",
                "nv",
                "regularization",
                "tol",
                "no_edge_data",
                "quiet",
            });
        }

        /**
         * nsv must be set before this runs, since its value is cast to Integer; with nsv = 10, U
         * and V are built with 11 and 1, and S with 1 and 0.
         */
        @Override
        protected final void setup_tables() throws Exception {
            int d = (Integer)parameters.get("nsv").getValue();

            OutputTableParameter param = (OutputTableParameter)parameters.get("U");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), d+1, 1));
            param = (OutputTableParameter)parameters.get("S");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 1, 0));
            param = (OutputTableParameter)parameters.get("V");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), d+1, 1));
        }       
    }

    /**
     * rows and cols are boxed to Long and d to Integer by the chained set calls, matching the
     * registered parameter types.
     */
    public static final void svd(String tableName, long rows, long cols,
        String tableNameU, String tableNameS, String tableNameV, int d, 
        Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Svd()
            .set("matrix", tableName)
            .set("rows", rows)
            .set("cols", cols)
            .set("U", tableNameU)
            .set("S", tableNameS)
            .set("V", tableNameV)
            .set("nsv", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }


    /*
     * als related
     */
    public static class Als extends FactorizationApp {
        /**
         * Adds only a uri, a method name and option names; every table and size parameter comes
         * from FactorizationApp.
         */
        public Als() {
            uri = "package://odps_xlib_graphlab_a/als";
            method = "als";

            // Only Als accepts regnormal; it shares the implicit rating keys and users and items
            // with SparseAls, Sgd, Biassgd and Svdpp.
            registerExtraParameters(new String[] {
                "max_iter",
                "lambda",
                "tol",
                "maxval",
                "minval",
                "interval",
                "engine",
                "regnormal",
                "implicitratingweight",
                "implicitratingvalue",
                "implicitratingtype",
                "implicitratingpercentage",
                "users",
                "items",
            });
        }
    }

    /**
     * Training-only form: validate, test and prediction stay unset, so setup_tables creates no
     * prediction table.
     */
    public static final void als(String tableName,
        String tableNameU, String tableNameV, int d,
        Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Als()
            .set("train", tableName)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form: also reads validate and test tables and writes prediction, which setup_tables
     * then creates with arguments 3 and 2.
     */
    public static final void als(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Als()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /*
     * sparse_als related
     */
    public static class SparseAls extends FactorizationApp {
        /**
         * Same inherited parameters as Als, but a separate sparse_als job.
         */
        public SparseAls() {
            uri = "package://odps_xlib_graphlab_a/sparse_als";
            method = "sparse_als";

            // Differs from the Als list by user_sparsity, movie_sparsity and algorithm, and by
            // lacking regnormal.
            registerExtraParameters(new String[] {
                "max_iter",
                "lambda",
                "tol",
                "maxval",
                "minval",
                "interval",
                "user_sparsity",
                "movie_sparsity",
                "algorithm",
                "engine",
                "implicitratingweight",
                "implicitratingvalue",
                "implicitratingtype",
                "implicitratingpercentage",
                "users",
                "items",
            });
        }
    }

    /**
     * Training-only form; only train, U, V and D are set.
     */
    public static final void sparse_als(String tableName,
        String tableNameU, String tableNameV, int d,
        Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new SparseAls()
            .set("train", tableName)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form with validation, test and prediction tables; d sizes U and V as d+1.
     */
    public static final void sparse_als(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new SparseAls()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /*
     * wals related
     */

    public static class Wals extends FactorizationApp {
        /**
         * Its uri uses the odps_xlib_graphlab_b prefix, unlike the odps_xlib_graphlab_a prefix of
         * Als and SparseAls.
         */
        public Wals() {
            method = "wals";
            uri = "package://odps_xlib_graphlab_b/wals";

            // Shortest list in the ALS group: no implicit rating, users or items keys.
            registerExtraParameters(new String[] {
                "max_iter",
                "lambda",
                "tol",
                "maxval",
                "minval",
                "interval",
                "engine",
            });
        }
    }

    /**
     * Training-only form; options go to setExtraOptions as the caller passed them.
     */
    public static final void wals(String tableName,
        String tableNameU, String tableNameV, int d,
        Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Wals()
            .set("train", tableName)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form; prediction is the only output beyond U and V.
     */
    public static final void wals(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Wals()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /*
     * sgd related
     */

    public static class Sgd extends FactorizationApp {
        /**
         * Plain factorization job on the odps_xlib_graphlab_b prefix, with the inherited tables
         * only.
         */
        public Sgd() {
            uri = "package://odps_xlib_graphlab_b/sgd";
            method = "sgd";

            // Adds gamma, step_dec and debug to the shared keys and lacks regnormal; Biassgd
            // registers exactly this list.
            registerExtraParameters(new String[] {
                "engine",
                "max_iter",
                "lambda",
                "gamma",
                "debug",
                "tol",
                "maxval",
                "minval",
                "step_dec",
                "interval",
                "implicitratingweight",
                "implicitratingvalue",
                "implicitratingtype",
                "implicitratingpercentage",
                "users",
                "items",
            });
        }
    }

    /**
     * Training-only form; validate, test and prediction are left unset.
     */
    public static final void sgd(String tableName,
        String tableNameU, String tableNameV, int d,
        Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Sgd()
            .set("train", tableName)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form; the prediction table is created only because it is set here.
     */
    public static final void sgd(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Sgd()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /*
     * biassgd related
     */

    public static class Biassgd extends FactorizationAppWithBias {
        /**
         * Extends FactorizationAppWithBias, so bias_U and bias_V are mandatory alongside U and V.
         */
        public Biassgd() {
            uri = "package://odps_xlib_graphlab_b/biassgd";
            method = "biassgd";

            registerExtraParameters(new String[] {
                "engine",
                "max_iter",
                "lambda",
                "gamma",
                "debug",
                "tol",
                "maxval",
                "minval",
                "step_dec",
                "interval",
                "implicitratingweight",
                "implicitratingvalue",
                "implicitratingtype",
                "implicitratingpercentage",
                "users",
                "items",
            });
        }
    }

    /**
     * Each factor table is paired with its bias table in the chain; all four are mandatory
     * outputs.
     */
    public static final void biassgd(String tableName,
        String tableNameU, String tableNameBiasU,
        String tableNameV, String tableNameBiasV,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Biassgd()
            .set("train", tableName)
            .set("U", tableNameU).set("bias_U", tableNameBiasU)
            .set("V", tableNameV).set("bias_V", tableNameBiasV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form adds validate, test and prediction to the four factor and bias tables.
     */
    public static final void biassgd(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameBiasU,
        String tableNameV, String tableNameBiasV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Biassgd()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU).set("bias_U", tableNameBiasU)
            .set("V", tableNameV).set("bias_V", tableNameBiasV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /*
     * svdpp related
     */

    public static class Svdpp extends FactorizationAppWithBias {
        /**
         * Same bias parameters as Biassgd, on the odps_xlib_graphlab_a prefix.
         */
        public Svdpp() {
            uri = "package://odps_xlib_graphlab_a/svdpp";
            method = "svdpp";

            // Extends the Sgd option list with a step and a reg key each for user bias, item bias,
            // user factor, item factor and a second item factor.
            registerExtraParameters(new String[] {
                "engine",
                "max_iter",
                "lambda",
                "gamma",
                "debug",
                "tol",
                "maxval",
                "minval",
                "step_dec",
                "user_bias_step",
                "user_bias_reg",
                "item_bias_step",
                "item_bias_reg",
                "user_factor_step",
                "user_factor_reg",
                "item_factor_step",
                "item_factor_reg",
                "item_factor2_step",
                "item_factor2_reg",
                "interval",
                "implicitratingweight",
                "implicitratingvalue",
                "implicitratingtype",
                "implicitratingpercentage",
                "users",
                "items",
            });
        }
    }

    /**
     * Training-only form with the four mandatory factor and bias outputs.
     */
    public static final void svdpp(String tableName,
        String tableNameU, String tableNameBiasU,
        String tableNameV, String tableNameBiasV,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Svdpp()
            .set("train", tableName)
            .set("U", tableNameU).set("bias_U", tableNameBiasU)
            .set("V", tableNameV).set("bias_V", tableNameBiasV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form; prediction is created with arguments 3 and 2, bias tables with 2 and 1.
     */
    public static final void svdpp(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameBiasU,
        String tableNameV, String tableNameBiasV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Svdpp()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU).set("bias_U", tableNameBiasU)
            .set("V", tableNameV).set("bias_V", tableNameBiasV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /*
     * nmf related
     */

    public static class Nmf extends FactorizationApp {
        /**
         * Plain FactorizationApp with the shortest option list: no lambda, tol, interval or
         * implicit rating keys.
         */
        public Nmf() {
            uri = "package://odps_xlib_graphlab_b/nmf";
            method = "nmf";

            registerExtraParameters(new String[] {
                "engine",
                "max_iter",
                "debug",
                "maxval",
                "minval",
            });
        }
    }

    /**
     * Training-only form; only train, U, V and D are set.
     */
    public static final void nmf(String tableName,
        String tableNameU, String tableNameV, int d,
        Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Nmf()
            .set("train", tableName)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Full form with validation, test and prediction tables.
     */
    public static final void nmf(String tableNameTrain,
        String tableNameValidate, String tableNameTest,
        String tableNameU, String tableNameV,
        String tableNamePrediction,
        int d, Map<String, String> options,
        int n_instance, long memLimit) throws Exception {

        new Nmf()
            .set("train", tableNameTrain)
            .set("validate", tableNameValidate)
            .set("test", tableNameTest)
            .set("U", tableNameU)
            .set("V", tableNameV)
            .set("prediction", tableNamePrediction)
            .set("D", d)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }
}
