/*
 * Turns a memory requirement in bytes into an MPI instance count and a per-instance memory in MiB,
 * capped at 2000 instances and kept below 20000 MiB each. calc picks one of three sizing curves by
 * efficiency level. adaptCalc uses the high curve and raises per-instance memory only when the
 * instance cap is hit.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

public class MPICoresCalc {
    private static final int MAX_MPI_INSTANCES = 2000;
    private static final int MAX_MPI_INSTANCE_MEMORY = 20000;


    public static void checkResourceValidity(int instance, double needMem) throws Exception {
        // needMem is in bytes; dividing by 1024 twice gives MiB.
        double memInMB = needMem / 1024. / 1024.;
        if (memInMB / instance > MAX_MPI_INSTANCE_MEMORY) {
            throw new Exception("plan too much memory for every instance, nInstance: " + instance + ", needMem: " + needMem);
        }
    }

    public static class Resource {
        public int instance;
        public int memory;
    }

    public static Resource adaptCalc(double needMem) throws Exception {
        Resource ret = new Resource();
        ret.instance = calc(needMem);
        // Default is 2000 MiB per instance; at the cap, memory is spread evenly, so 2,000,000 MiB
        // over 2000 instances gives 1001.
        ret.memory = MAX_MPI_INSTANCE_MEMORY / 10;
        double memInMB = needMem / 1024. / 1024.;
        if(ret.instance == MAX_MPI_INSTANCES)
            ret.memory = (int) (memInMB /  MAX_MPI_INSTANCES) + 1;
        if(ret.memory >= MAX_MPI_INSTANCE_MEMORY || ret.memory <= 0)
            throw new  Exception("too large memory usage for mpi job");
        return ret;
    }

    public enum ComputationEfficiencyLevel{
        HIGH, MIDDLE, LOW
    }

    public static int calc(double needMem){
        return calc(needMem,MPICoresCalc.ComputationEfficiencyLevel.HIGH);
    }

    public static int calc(double needMem, MPICoresCalc.ComputationEfficiencyLevel level){
        int mpiInstances;
        switch (level){
            case HIGH:
                mpiInstances = calculateHighLevelMPICores(needMem);
                break;
            case MIDDLE:
                mpiInstances = calculateMiddleLevelMPICores(needMem);
                break;
            default:
                mpiInstances = calculateLowLevelMPICores(needMem);
        }
        return mpiInstances;
    }

    private static int calculateLowLevelMPICores(double needMem){
        double memForM = 1024.*1024.;
        double myMemForM = needMem/memForM;
        // One instance per 800 MiB plus one: 8000 MiB gives 11.
        int mpiInstances =  (int) (myMemForM / 800.) + 1;
        return Math.min(mpiInstances,MAX_MPI_INSTANCES);
    }
    private static int calculateHighLevelMPICores(double needMem){
        double memForM = 1024.*1024.;
        double myMemForM = needMem/memForM;
        int mpiInstances;
        // piecewise linear growth of instances with the memory size in MB
        if(myMemForM<100){
            int i = 1;
            mpiInstances = i;
        }else if(myMemForM<1000){
            int i = (int) (myMemForM*95/900. + 5 - 10.);
            mpiInstances = i+1;
        }else if(myMemForM<10000){
            int i = (int) (myMemForM*100/9000. + 100 - 11.);
            mpiInstances = i+1;
        }else if(myMemForM<100000){
            int i = (int) (myMemForM*300/90000. + 200 - 33.);
            mpiInstances = i+1;
        }else if(myMemForM<640000){   // not accurate
            int i = (int) (myMemForM*300/540000. + 500 - 55.);
            mpiInstances = i+1;
        }else{
            mpiInstances = (int) (myMemForM / 800.) + 1;
        }
        return Math.min(mpiInstances,MAX_MPI_INSTANCES);
    }

    private static int calculateMiddleLevelMPICores(double needMem){
        int max= calculateHighLevelMPICores(needMem);
        int min = calculateLowLevelMPICores(needMem);
        // Averages the two curves and adds one: 8000 MiB gives high 178 and low 11, so 189/2 + 1 =
        // 95.
        int mpiInstances = (max+min)/2;
        return Math.min(mpiInstances+1,MAX_MPI_INSTANCES);
    }

}
