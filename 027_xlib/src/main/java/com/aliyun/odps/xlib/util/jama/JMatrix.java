package com.aliyun.odps.xlib.util.jama;

import Jama.Matrix;

/** A dense matrix over JAMA's Matrix; the operations the library uses return JMatrix. */
public class JMatrix extends Matrix {

    public JMatrix(int m, int n) {
        super(m, n);
    }

    public JMatrix(int m, int n, double s) {
        super(m, n, s);
    }

    public JMatrix(double[][] a) {
        super(a);
    }

    /** From a one-dimensional array packed by columns, with m rows. */
    public JMatrix(double[] vals, int m) {
        // vals.length must be a multiple of m, or JAMA throws IllegalArgumentException.
        super(vals, m);
    }

    static JMatrix of(Matrix m) {
        // JAMA's array constructor keeps the array without copying, so the result shares storage
        // with m, which is a fresh result here.
        return new JMatrix(m.getArray());
    }

    public JMatrix times(Matrix b) {
        return of(super.times(b));
    }

    public JMatrix timesEquals(double s) {
        // Scales in place and returns this for chaining.
        super.timesEquals(s);
        return this;
    }

    public JMatrix getMatrix(int i0, int i1, int j0, int j1) {
        return of(super.getMatrix(i0, i1, j0, j1));
    }

    public JMatrix transpose() {
        return of(super.transpose());
    }

    /** Least-squares solution X of this * X = b (the exact one for a square, full-rank matrix). */
    public JMatrix solveLS(Matrix b) {
        // JAMA solves by LU when square and by QR otherwise; a singular or rank-deficient matrix
        // throws RuntimeException.
        return of(super.solve(b));
    }
}
