/*
 * Holds a fitted principal component model (per-variable means and standard deviations,
 * eigenvalues and loadings) and applies it to data. Each variable is standardized as (x - mean) /
 * stddev, and the p scores are dot products of that vector with the rows of coef. calcPrinValue
 * does this for one record, and its XTable overload does the same for a whole table in batches, as
 * a matrix product. toString reports the eigenvalues with their proportions and prints each
 * component as a linear formula. All public fields must be filled before any method runs; the two
 * contribution rate arrays are only stored and returned.
 */
package com.aliyun.odps.xlib.statistics.analysis;

import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.util.jama.JMatrix;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 主成分分析结果
 * - 计算主成分结果
 */
public class PrinCompResult {
	/**
	 * Variable names; their order fixes the order of means, stddevs and every coef row.
	 */
	public String[]			nameX = null;                 
	public double[] 		means = null;
	public double[]			stddevs = null;
	public int 				p;			                // 主成分个数
	public double[] 		lambda;         	        // len = p , 特征值
	public double[][] 		coef = null;		        // (p, len(nameX))
	private double[]    	contributionRate = null;    //贡献率的值
	private double[]    	sumContributionRate = null; //累计贡献率的值
	
	/**
	 * Calculate the principle component value for data record
	 * @param 	vec		double[ len(nameX) ]
	 * @return 	double[ p ] 主成分取值
	 */
	public double[] calcPrinValue(double[] vec) { 
		// vec must follow the nameX order, since values are matched to means and loadings by
		// position.
		if (vec.length != nameX.length) throw new RuntimeException();
		
		int nx = vec.length;
		double v[] = new double[nx], r[] = new double[p];
		for(int i=0; i<nx; i++) 
			v[i] = ( vec[i] - means[i] ) / stddevs[i]; 
		
		for(int k=0; k<p; k++) {
			r[k] = 0;
			// Example: vec=[3], means=[1] and stddevs=[2] give v=[1]; with coef[0][0]=0.7 the
			// first score is 0.7.
			for(int i=0; i<nx; i++) 
				r[k] += v[i]*coef[k][i];
		}
		return r;
	}
	
	
	@Override
	public String toString() {
		CharArrayWriter cw = new CharArrayWriter();
		PrintWriter pw = new PrintWriter(cw, true);
		
		int nx = nameX.length;
		
		pw.println("Eigenvalues of the Correlation : ");
		pw.println("      \tEigenvalue            \tProportion           \tCumulative");
		
		double sum = 0.0;
		for(int i=0; i<p; i++) { 
			// The eigenvalues of a correlation matrix sum to the number of variables, so dividing
			// by nx gives each component's share. For example, nx=4 and lambda=2.0 give 0.5, and
			// sum carries the cumulative share.
			double cur = lambda[i]/nx;
			sum += cur;
			pw.println("Prin" + (i+1) + " \t" + lambda[i] + " \t"  + cur + " \t" + sum );
		}
		
		pw.println("Principle Components : ");
		for(int i=0; i<p; i++) {
			pw.print("Prin" + (i+1) + " = " + coef[i][0] + " * " + nameX[0] );
			
			for(int j=1; j<nx; j++) 
				pw.print(" + " + coef[i][j] + " * " + nameX[j]);
			pw.println();
		}
		
		return cw.toString();
	}
	
	/**
	 * 计算PCA的各主成分值, 作为新表返回
	 */
	public XTable calcPrinValue(XTable xt) throws Exception {
		if (!xt.isMTable()) throw new RuntimeException();
		
		String[] colNames = new String[p];
		Class[] colTypes = new Class[p];
		for(int i=0; i<p; i++) { 
			colNames[i] = "prin" + (i+1);
			colTypes[i] = Double.class;
		}
	
		MTable mt = MTable.creatMTable(colNames, colTypes);
		
		int nx = nameX.length;
		JMatrix S = new JMatrix(p,p,0); 
		for(int i=0; i<p; i++) 
			S.set(i,i,lambda[i]);
		
		// V is coef transposed (nx by p), so a row of standardized values multiplied by V gives
		// that row's p scores.
		JMatrix V = new JMatrix(nx, p, 0);		
		for(int i=0; i<nx; i++)
			for(int j=0; j<p; j++)
				V.set(i, j, coef[j][i]) ;	 // V = coef
		
		// Find the index of the selected nameX's in xt
		int []idx = new int[nx];
		for(int i=0; i<nx; i++) 
			idx[i] = xt.findIndexFromName(nameX[i]);
			
		MTableInputStream xtis = new MTableInputStream( xt.getMTable() );
		MTableOutputStream xtos = new MTableOutputStream(mt); 
		
		// The same record template v and output list vout are reused for every row.
		ArrayList v = xtis.getRecordTemplate();
		ArrayList vout = new ArrayList();
		for(int i=0; i<p; i++) vout.add(null);
		
		// Rows are handled in blocks of up to 1000. Each block is standardized into bufU and
		// multiplied by V in a single step.
		int mrow = 1000;
		JMatrix bufU = new JMatrix(mrow, nx);
		
		boolean bContinue = true;
		int r = 1;  // init value to enter the loop 
		// A pass ends either when a whole block is filled, which sets bContinue so another pass
		// runs, or when the input runs out; a short or empty block ends the loop.
		while(bContinue && r>0 ) {
			r = 0;
			bContinue = false;
			while( xtis.read(v  ) ) {
				for(int i=0; i<nx; i++) 
					bufU.set(r, i, ( ((Double) v.get(idx[i])).doubleValue() - means[i])/stddevs[i]
					);
				if ( ++r >= mrow ) { bContinue = true; break; }
			}
			if (r > 0) { 
				// When r < mrow, rows r..mrow-1 of bufU still hold the previous block, but only
				// the first r rows of the product are written out.
				JMatrix prinU = bufU.times(V);
				for(int i=0; i<r; i++) {
					for(int j=0; j<p; j++) vout.set(j, new Double(prinU.get(i, j)) );
					xtos.write(vout);
				}
			}
		} // end of while
		
		xtis.close();
		xtos.close();
		
		return new XTable(mt); 
	}
	
	public String __repr__() {  		
		return toString();
	}
        
        public double[] getContributionRate(){
            return this.contributionRate;
        }
        
        public void setContributionRate(double[] contributionRate){
            this.contributionRate = contributionRate;
        }
        
        public double[] getSumContributionRate(){
            return this.sumContributionRate;
        }
        
        public void setSumContributionRate(double[] sumContributionRate){
            this.sumContributionRate = sumContributionRate;
        }
}
