/*
 * Runs each transport's client end to end against the brokers that Brokers starts, then reads back
 * what arrived and checks its key and body. Each test gets its client from connected, which builds
 * the Properties and calls connect, and closes it in a finally block so that a failed assertion
 * leaves no connection open. Kafka, MQTT and HTTP carry the event as a JSON string inside the
 * envelope that jsonEnvelope checks, while STOMP nests it as an object. Arrivals stay queued by
 * destination for the whole JVM, and only one test here reads each destination, so no test sees
 * another's leftovers.
 */
package quaritra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static quaritra.client.EventValidatorTest.EVENT;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import quaritra.client.stomp.STOMPEventClient;
import quaritra.stubs.Brokers;

/**
 * Each transport's jobs, through the clients as EventClientFactory hands them out, against the
 * brokers of stubs/.
 */
public class EventClientsTest {

	static final ObjectMapper MAPPER = new ObjectMapper();

	/** A bean as a caller would send it over STOMP. */
	public static class Reading {
		public String tag_id = "T-9";
		public double value = 21.5;
	}

	@BeforeClass
	public static void startBrokers() throws Exception {
		// Brokers.start returns at once when the brokers are already up, so this costs nothing
		// after the first class; the brokers stop only when the JVM ends.
		Brokers.start();
	}

	/**
	 * When with_api_key is false, api_key is left out, and the Kafka client refuses that at
	 * connect (see kafkaConnectWithoutApiKeyThrows); the other transports are tested without it.
	 */
	static EventClient connected(int type, boolean with_api_key) throws Exception {
		EventClient client = EventClientFactory.getClient(type);
		Properties properties = new Properties();
		properties.setProperty("host", "localhost");
		properties.setProperty("user", "test");
		properties.setProperty("password", "test");
		if (with_api_key) {
			properties.setProperty("api_key", "test-key");
		}
		client.connect(properties);
		return client;
	}

	/** The next message at the destination as { key, body }; fails when none arrives. */
	static String[] next(String destination) throws Exception {
		// Brokers.next waits up to 30 s, so a message that never comes fails the test here after
		// that wait instead of hanging.
		String[] message = Brokers.next(destination);
		assertNotNull("nothing arrived at " + destination, message);
		return message;
	}

	/** Checks the envelope of the HTTP, Kafka and MQTT clients, and returns it. */
	static JsonNode jsonEnvelope(String body) throws Exception {
		JsonNode envelope = MAPPER.readTree(body);
		// The event travels as text inside _event_data, so it is parsed again and compared as a
		// tree; key order and spacing in the text that was sent don't matter.
		assertEquals("", envelope.get("_event_type").textValue());
		assertEquals("JSON", envelope.get("_event_class").textValue());
		assertTrue("_event_data is a JSON string", envelope.get("_event_data").isTextual());
		assertEquals(MAPPER.readTree(EVENT), MAPPER.readTree(envelope.get("_event_data").textValue()));
		return envelope;
	}

	@Test
	public void kafkaSendsTheEnvelopeToEventAndToANamedTopic() throws Exception {
		EventClient client = connected(EventClientFactory.KAFKA, true);
		try {
			client.send(EVENT);
			client.send("sensor", EVENT);
			for (String topic : new String[] { "kafka://event", "kafka://sensor" }) {
				String[] record = next(topic);
				// record[0] is the Kafka key, which must be the fixed prefix followed by digits
				// only: PP-KAFKA-MSG-KEY-42 matches, but PP-KAFKA-MSG-KEY- alone does not.
				assertTrue(record[0], record[0].matches("PP-KAFKA-MSG-KEY-\\d+"));
				assertEquals("test-key", jsonEnvelope(record[1]).get("_api_key").textValue());
			}
		} finally {
			client.close();
		}
	}

	@Test
	public void kafkaConnectWithoutApiKeyThrows() {
		Exception ex = assertThrows(Exception.class, () -> connected(EventClientFactory.KAFKA, false));
		assertEquals("[api_key] is required for authentication.", ex.getMessage());
	}

	@Test
	public void kafkaSendsNothingForAnEventThatFailsValidation() throws Exception {
		EventClient client = connected(EventClientFactory.KAFKA, true);
		try {
			client.send("rejected", EVENT.replace("T-1", " "));
			client.send("rejected", EVENT);
			jsonEnvelope(next("kafka://rejected")[1]);
		} finally {
			client.close();
		}
	}

	@Test
	public void kafkaLogSendsTheRecordToLog() throws Exception {
		EventClient client = connected(EventClientFactory.KAFKA, true);
		try {
			client.log("robot-7", 1700000000000L, "ERROR", "arm stalled", "java.lang.IllegalStateException");
			JsonNode record = MAPPER.readTree(next("kafka://log")[1]);
			assertEquals("robot-7", record.get("app_name").textValue());
			assertEquals(1700000000000L, record.get("timestamp").longValue());
			assertEquals("ERROR", record.get("level").textValue());
			assertEquals("arm stalled", record.get("message").textValue());
			assertEquals("java.lang.IllegalStateException", record.get("throwable").textValue());
			assertEquals("EVENT-CLIENT", record.get("class_name").textValue());
			assertEquals("LOG", record.get("method_name").textValue());
			// line_number arrives as the text "0", not as a JSON number, which is why textValue is
			// compared here.
			assertEquals("0", record.get("line_number").textValue());
			assertEquals("test-key", record.get("_api_key").textValue());
		} finally {
			client.close();
		}
	}

	@Test
	public void mqttPublishesTheEnvelopeToEvent() throws Exception {
		EventClient client = connected(EventClientFactory.MQTT, false);
		try {
			client.send(EVENT);
			jsonEnvelope(next("topic://event")[1]);
		} finally {
			client.close();
		}
	}

	@Test
	public void stompSendsJsonTextNestedUnderEventData() throws Exception {
		EventClient client = connected(EventClientFactory.STOMP, false);
		try {
			client.send(EVENT);
			JsonNode envelope = MAPPER.readTree(next("queue://event")[1]);
			assertEquals("", envelope.get("_event_type").textValue());
			assertEquals("String", envelope.get("_event_class").textValue());
			// Unlike in jsonEnvelope, STOMP's _event_data for JSON text is a nested object rather
			// than a string, and _event_class reads String.
			assertEquals(MAPPER.readTree(EVENT), envelope.get("_event_data"));
		} finally {
			client.close();
		}
	}

	@Test
	public void stompSendsABeanWithItsClassNameAndProperties() throws Exception {
		EventClient client = connected(EventClientFactory.STOMP, false);
		try {
			((STOMPEventClient) client).send("/queue/reading", new Reading());
			JsonNode envelope = MAPPER.readTree(next("queue://reading")[1]);
			assertEquals(Reading.class.getName(), envelope.get("_event_type").textValue());
			assertEquals("JSON", envelope.get("_event_class").textValue());
			// Reading's public fields become the properties, and 21.5 compares as a number in the
			// tree, so the form of its text doesn't matter.
			assertEquals(MAPPER.readTree("{\"tag_id\":\"T-9\",\"value\":21.5}"), envelope.get("_event_data"));
		} finally {
			client.close();
		}
	}

	@Test
	public void httpPostsTheEnvelopeToTheEventQueue() throws Exception {
		EventClient client = connected(EventClientFactory.HTTP, false);
		try {
			client.send(EVENT);
			jsonEnvelope(next("http:/api/v1/queue/event")[1]);
		} finally {
			client.close();
		}
	}

	@Test
	public void logIsKafkasAlone() {
		for (int type : new int[] { EventClientFactory.MQTT, EventClientFactory.STOMP, EventClientFactory.HTTP }) {
			// The clients are never connected, so the expected message shows that log is refused
			// without needing a connection.
			Exception ex = assertThrows(Exception.class, () -> EventClientFactory.getClient(type).log("robot-7", 0, "INFO", "m", null));
			assertEquals("Unsupport this method.", ex.getMessage());
		}
	}
}
