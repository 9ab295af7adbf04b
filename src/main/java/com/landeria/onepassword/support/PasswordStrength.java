package com.landeria.onepassword.support;

import com.landeria.onepassword.core.XplatformUtils;

public class PasswordStrength {
	
	public enum StrengthMeter  {TERRIBLE, WEAK, FAIR, GOOD, VERY_GOOD, EXCELLENT, FANTASTIC, LUDICROUS, BEYOND_LUDICROUS};
			
		private boolean mPgrng;
		private float mPbe;
		private float mPs;
		
		public PasswordStrength(boolean pgrng, float pbe, float ps) {
			mPgrng = pgrng;
			mPbe = pbe;
			mPs = ps;
		}
		
		public PasswordStrength( String password ) {
			mPgrng = false;
			mPbe = 0;
			// Strength is computed by XplatformUtils
			mPs = XplatformUtils.INSTANCE.getPasswordStrength(password);
		}

		public boolean getPgrng(){
			return mPgrng;
		}
		
		public double getPbe() {
			return mPbe;
		}
		
		public double getPs() {
			return mPs;
		}
		public int getStrength() {
			// A generated password reports the generator's pbe in place of the measured ps. The
			// fraction is truncated, so 67.9 gives 67.
			return (int) (mPgrng ? mPbe : mPs);
		}
		
}
