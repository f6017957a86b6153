/*
 * Checks that EventClientFactory.getClient maps each transport code to its client class, and that
 * an unknown code or no code at all gives the Kafka client.
 */
package quaritra.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quaritra.client.http.HTTPEventClient;
import quaritra.client.kafka.KAFKAEventClient;
import quaritra.client.mqtt.MQTTEventClient;
import quaritra.client.stomp.STOMPEventClient;

public class EventClientFactoryTest {

	@Test
	public void eachTypeCodeGivesItsClientAndKafkaIsTheDefault() {
		assertEquals(HTTPEventClient.class, EventClientFactory.getClient(EventClientFactory.HTTP).getClass());
		assertEquals(MQTTEventClient.class, EventClientFactory.getClient(EventClientFactory.MQTT).getClass());
		assertEquals(STOMPEventClient.class, EventClientFactory.getClient(EventClientFactory.STOMP).getClass());
		assertEquals(KAFKAEventClient.class, EventClientFactory.getClient(EventClientFactory.KAFKA).getClass());
		// 99 matches none of the transport constants, so this pins the fallback: an unrecognized
		// code gives a Kafka client rather than an error.
		assertEquals(KAFKAEventClient.class, EventClientFactory.getClient(99).getClass());
		assertEquals(KAFKAEventClient.class, EventClientFactory.getClient().getClass());
	}
}
