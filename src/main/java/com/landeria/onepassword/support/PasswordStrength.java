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

		/**
		 * A password drawn at random from charSet: its bits of entropy come from the length and the
		 * size of the set.
		 */
		public PasswordStrength( String password, String charSet ) {
			mPgrng = true;
			mPbe = (float) (password.length() * Math.log(charSet.length()) / Math.log(2));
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

		/**
		 * A generated password is rated by its bits of entropy, any other by its strength percent in
		 * the bands of the password generator.
		 */
		public StrengthMeter getVisualStrengthMeter() {
			if (mPgrng) {
				if (mPbe < 28) return StrengthMeter.TERRIBLE;
				if (mPbe < 36) return StrengthMeter.WEAK;
				if (mPbe < 60) return StrengthMeter.FAIR;
				if (mPbe < 80) return StrengthMeter.GOOD;
				if (mPbe < 100) return StrengthMeter.VERY_GOOD;
				if (mPbe < 128) return StrengthMeter.EXCELLENT;
				if (mPbe < 192) return StrengthMeter.FANTASTIC;
				if (mPbe < 256) return StrengthMeter.LUDICROUS;
				return StrengthMeter.BEYOND_LUDICROUS;
			}
			if (mPs < 25) return StrengthMeter.TERRIBLE;
			if (mPs < 50) return StrengthMeter.WEAK;
			if (mPs < 75) return StrengthMeter.FAIR;
			if (mPs < 100) return StrengthMeter.GOOD;
			return StrengthMeter.EXCELLENT;
		}
		
}
