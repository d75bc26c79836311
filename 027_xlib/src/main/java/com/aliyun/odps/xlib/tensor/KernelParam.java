/*
 * Holds kernel settings with defaults, built through one factory per kernel type and serialized to
 * JSON with the shared GSON. Each factory starts from a default instance and sets only the fields
 * its kernel uses, so every other field keeps its default value in the JSON.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.xlib.util.XLibConstant;

import org.apache.commons.lang.ArrayUtils;

public class KernelParam {
	public String name = "taper_matern";
	public double kreg = 1.0e-5;
	public double tol = 1.0e-3;

	// param for taper matern and rbf kernels
	public double nu = 0.5;
	public double phi = 1.0;
	public double alpha = 1.0;
	public double gamma = 0.01;

	// param for poly kernel
	public long degree = 2;

	// param for tapered kernel
	public String taper = "spherical";
	public double theta = 1.0;

	static final String[] allNames = new String[] { "linear", "rbf", "poly", "taper_matern" };
	static final String[] allTapers = new String[] { "spherical", "wendland1", "wendland2" };

	public KernelParam() {
	}

	public void validate() throws Exception {
		// The name must be one of allNames; the taper is checked only for taper_matern, so other
		// kernels pass whatever taper value they hold.
		if (!ArrayUtils.contains(allNames, name)) {
			throw new Exception("invalid kernelParam name");
		}
		if ("taper_matern".equals(name)) {
			if (!ArrayUtils.contains(allTapers, taper)) {
				throw new Exception("invalid kernel taper");
			}
		}
	}

	public static KernelParam CreateLinearKernel(double kreg, double tol) {
		KernelParam k = new KernelParam();
		k.name = "linear";
		k.kreg = kreg;
		k.tol = tol;
		return k;
	}

	public static KernelParam CreateRBFKernel(double gamma, double kreg, double tol) {
		KernelParam k = new KernelParam();
		k.name = "rbf";
		k.gamma = gamma;
		k.kreg = kreg;
		k.tol = tol;
		return k;
	}

	public static KernelParam CreatePolyKernel(long degree, double kreg, double tol) {
		KernelParam k = new KernelParam();
		k.name = "poly";
		k.degree = degree;
		k.kreg = kreg;
		k.tol = tol;
		return k;
	}

	/**
	 * Leaves name at its default, taper_matern, which is how this factory selects that kernel.
	 */
	public static KernelParam CreateTaperMaternKernel(String taper, double theta, double nu, double alpha, double phi, double kreg,
			double tol) {
		KernelParam k = new KernelParam();
		k.taper = taper;
		k.theta = theta;
		k.nu = nu;
		k.alpha = alpha;
		k.phi = phi;
		k.kreg = kreg;
		k.tol = tol;
		return k;
	}

	public String toJson() {
		return XLibConstant.GSON.toJson(this);
	}
}
