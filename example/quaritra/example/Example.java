package quaritra.example;

import java.util.Properties;

import quaritra.client.EventClient;
import quaritra.client.EventClientFactory;

/**
 * A caller's example: each transport sends one event to its default destination, one to a named
 * destination, and one with a blank tag_id that the validator rejects in the log. Kafka also sends
 * a log record. Run it against the brokers of stubs/ (see README).
 */
public class Example {

	static final String EVENT = "{\"tag_id\":\"%s\",\"tag_name\":\"temp\",\"type\":\"POINT\",\"timestamp\":%d,\"value\":\"21.5\",\"quality\":192,\"error_code\":0}";

	public static void main(String[] args) throws Exception {
		run(EventClientFactory.KAFKA, "sensor");
		run(EventClientFactory.MQTT, "sensor");
		run(EventClientFactory.STOMP, "/queue/sensor");
		run(EventClientFactory.HTTP, "/api/v1/queue/sensor");
	}

	static void run(int type, String destination) throws Exception {
		EventClient client = EventClientFactory.getClient(type);
		Properties properties = new Properties();
		properties.setProperty("host", "localhost");
		properties.setProperty("api_key", "example-key");
		properties.setProperty("user", "example");
		properties.setProperty("password", "example");
		client.connect(properties);
		client.send(String.format(EVENT, "T-1", System.currentTimeMillis()));
		client.send(destination, String.format(EVENT, "T-2", System.currentTimeMillis()));
		client.send(String.format(EVENT, " ", System.currentTimeMillis()));
		if (type == EventClientFactory.KAFKA) {
			client.log("example", System.currentTimeMillis(), "INFO", "example sent its events", null);
		}
		// HTTP sends are asynchronous, and close() drops those still under way.
		Thread.sleep(500);
		client.close();
	}
}
