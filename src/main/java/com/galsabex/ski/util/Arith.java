package com.galsabex.ski.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值计算
 */
public class Arith {
	/**
	 * 四舍五入到两位小数 (half up): 1.005 gives 1.01, 2.344 gives 2.34.
	 */
	public static double round(double v) {
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
