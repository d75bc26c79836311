package com.aliyun.odps.xlib.util.jama;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;
import Jama.SingularValueDecomposition;

/** Matrix functions over JMatrix: identity, log-determinant, eigen and singular value decomposition. */
public class JMatrixFunc {

    public static JMatrix identity(int m, int n) {
        return JMatrix.of(Matrix.identity(m, n));
    }

    /** Natural log of the absolute determinant, summed over the LU diagonal so it does not overflow. */
    public static double detLog(JMatrix a) {
        // A zero pivot gives log(0), negative infinity; the determinant's sign is lost.
        Matrix u = a.lu().getU();
        double s = 0;
        for (int i = 0; i < u.getRowDimension(); i++) {
            // Summing logs avoids overflow: pivots 1e200 and 1e200 give about 460.5 + 460.5 =
            // 921.0.
            s += Math.log(Math.abs(u.get(i, i)));
        }
        return s;
    }

    /** {V, D} of a symmetric matrix: eigenvectors in columns, eigenvalues ascending on D's diagonal. */
    public static JMatrix[] eig(JMatrix a) {
        // JAMA tests symmetry exactly; an unsymmetric matrix gets the general decomposition, where
        // D may hold 2x2 blocks for complex pairs.
        EigenvalueDecomposition e = a.eig();
        return new JMatrix[] {JMatrix.of(e.getV()), JMatrix.of(e.getD())};
    }

    /** {U, S, V} with this = U * S * V', singular values descending on S's diagonal. */
    public static JMatrix[] svd(JMatrix a) {
        // JAMA's SVD expects at least as many rows as columns.
        SingularValueDecomposition s = a.svd();
        return new JMatrix[] {JMatrix.of(s.getU()), JMatrix.of(s.getS()), JMatrix.of(s.getV())};
    }
}
