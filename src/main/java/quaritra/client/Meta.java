/*
 * Holds the driver version string as a single constant.
 */
package quaritra.client;

public class Meta {

	/*
	 * 드라이버 버전
	 */
	public static final String VERISON  = "1.0.0";
	
}
