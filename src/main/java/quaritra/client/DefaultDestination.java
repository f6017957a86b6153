/*
 * Default destinations each client sends events to when send gets none, plus the Kafka topic for
 * log records.
 */
package quaritra.client;

public class DefaultDestination {

	
	public static final String KAFKA = "event";

	public static final String MQTT  = "event";
	
	public static final String STOMP = "/queue/event";
	
	public static final String HQTTP = "/api/v1/queue/event";
	
	
	//Log
	public static final String KAFKA_LOG = "log";
	
}
