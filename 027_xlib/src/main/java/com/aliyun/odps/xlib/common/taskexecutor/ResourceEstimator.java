/*
 * Turns a data or memory size into an instance count for jobs, and a map entry count into a memory
 * figure, using piecewise rules with fixed thresholds; the three static methods share no state.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

public class ResourceEstimator {
	// return instanceNum
	public static int getInstanceNum(double sizeInByte, boolean isHasWriteTable) {
		// Size is taken in GiB: 0.5 GiB gives (int)5 = 5, 5 GiB gives (int)(22.2 + 5.6) = 27, 200
		// GiB gives 0.5 * 200 + 150 = 250, and above 300 GiB there is one instance per GiB.
		double size = sizeInByte / 1024.0 / 1024.0 / 1024.0; // Gb
		if (size <= 0.0)
			return 1;
		if (size < 1.0)
			return Math.max(1, (int) (10 * size));
		// <= 10G: 10 ~ 50 instances
		if (size <= 10 && size > 0)
			return (int) (10.0 / 2.25 * size + 5.0 / 0.9);

		// > 10G && <= 100G: 50 ~ 200 instances
		if (size > 10 && size <= 100)
			return (int) (150.0 / 90.0 * size + 1000.0 / 30.0);

		// > 100G && <= 300G: 200 ~ 300 instances
		if (size > 100 && size <= 300)
			return (int) (100.0 / 200.0 * size + 150.0);

		int y = (int) size;
		if (isHasWriteTable && y > 820)
			y = 820; // cap when writing a table
		return y;
	}

    /**
     * Works in MiB. With isSpeeding false, or at 640000 MiB and above, it uses one instance per
     * 800 MiB with a floor of 5, so 8000 MiB gives 11; when speeding, 500 MiB gives (int)(52.8 + 5
     * - 10) + 1 = 48.
     */
    public static int CalcMpiInstancesNum(double memInBytes, boolean isSpeeding) {
        final double memForM = 1024 * 1024;
        double myMemForM = memInBytes / memForM;
        if (isSpeeding) {
            if (myMemForM < 100) {
                return 5;
            }
            if (myMemForM < 1000) {
                return (int) (myMemForM * 95.0 / 900.0 + 5.0 - 10) + 1;
            }
            if (myMemForM < 10000) {
                return (int) (myMemForM * 100.0 / 9000.0 + 100.0 - 11) + 1;
            }
            if (myMemForM < 100000) {
                return (int) (myMemForM * 300.0 / 90000.0 + 200.0 - 33) + 1;
            }
            if (myMemForM < 640000) {
                return (int) (myMemForM * 300.0 / 540000.0 + 500.0 - 55) + 1;
            }
        }

        return Math.max((int) (myMemForM / 800.0) + 1, 5);
    }

	/**
	 * Steps by ten million entries; the long suffix keeps the products in long. For example,
	 * 15,000,000 is below 20,000,000 and gives 4500, and 40,000,000 or more gives 10000.
	 */
	public static int EstKvMemoryRefMapSize(long mapSize) {
		if (mapSize < 1000 * 10000l)
			return 3000;
		if (mapSize < 2000 * 10000l)
			return 4500;
		if (mapSize < 3000 * 10000l)
			return 6000;
		if (mapSize < 4000 * 10000l)
			return 8000;
		return 10000;
	}


}
