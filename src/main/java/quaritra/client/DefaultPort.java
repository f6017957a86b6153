/*
 * Default port numbers per transport; the MQTT and HTTP clients build their connection targets
 * from these.
 */
package quaritra.client;

public class DefaultPort {

	
	//Kafka
	public static final int KAFKA = 9042;
	
	//MQTT
	public static final int MQTT  = 1883;
	
	//STOMP
	public static final int STOMP = 61000;
	
	//HTTP
	public static final int HQTTP = 8088;
	
	
}
