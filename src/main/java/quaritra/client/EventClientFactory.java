/*
 * Creates an EventClient for a transport code. Each call returns a new instance that is not yet
 * connected, so callers must still call connect on it.
 */
package quaritra.client;

import quaritra.client.http.HTTPEventClient;
import quaritra.client.kafka.KAFKAEventClient;
import quaritra.client.mqtt.MQTTEventClient;
import quaritra.client.stomp.STOMPEventClient;

public class EventClientFactory {

	public static final int HTTP = 0; //HTTP 방식은 더이상 권장X

	public static final int MQTT = 1;
	
	public static final int STOMP = 2;
	

	public static final int KAFKA = 3;

	
	public static EventClient getClient() {
		return getClient(KAFKA);
	}
	
	
	/**
	 * Codes outside 0 to 3 fall back to Kafka, so getClient(7) returns a KAFKAEventClient just
	 * like getClient(3).
	 */
	public static EventClient getClient(int type) {
		switch (type) {
		case HTTP  : return new HTTPEventClient();
		case MQTT  : return new MQTTEventClient();
		case STOMP : return new STOMPEventClient(); 
		case KAFKA : return new KAFKAEventClient();
		default    : return new KAFKAEventClient();
		}
	}

}
