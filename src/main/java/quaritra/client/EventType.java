/*
 * Holds one public string constant, POINT, whose value matches its name.
 */
package quaritra.client;

public class EventType {

	public static final String POINT = "POINT";

}
