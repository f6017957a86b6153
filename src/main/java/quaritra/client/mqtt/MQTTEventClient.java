/*
 * Publishes validated events to an MQTT broker through a Paho client created by connect. send
 * reconnects with the stored properties when the client reports it is not connected. It wraps the
 * event in the same envelope as the HTTP client and blocks until Paho reports the publish
 * complete. Errors in connect and send are logged and not rethrown, and log always throws.
 */
package quaritra.client.mqtt;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

import quaritra.client.DefaultDestination;
import quaritra.client.DefaultPort;
import quaritra.client.EventClient;
import quaritra.client.EventValidator;
import quaritra.json.JSONObject;

public class MQTTEventClient implements EventClient {

	private final Log log = LogFactory.getLog(MQTTEventClient.class);

	private MqttClient client = null;

	private Properties properties;

	public static final int DEFAULT_PORT = DefaultPort.MQTT;

	public static final int DEFAULT_MQTT_QOS = 0;

	@Override
	public void connect(Properties properties) throws Exception {
		try {
			this.properties = properties;
			// The client ID adds an uppercased Paho-generated id to a fixed prefix, which keeps
			// IDs distinct between instances.
			client = new MqttClient("tcp://" + properties.get("host") + ":" + DEFAULT_PORT, "PP_MQTT_CLIENT_" + MqttClient.generateClientId().toUpperCase());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName((String) properties.get("user"));
			options.setPassword(((String) properties.get("password")).toCharArray());
			// Clean session drops broker-side session state on each connect. The connection
			// timeout is 1440 seconds, keep-alive 0 turns keep-alive pings off, and Paho
			// reconnects on its own after a lost connection.
			options.setCleanSession(true);
			options.setConnectionTimeout(24 * 60); 
			options.setKeepAliveInterval(0); 
			options.setAutomaticReconnect(true);
			client.connect(options);
			// Guards against connect returning without a live connection; the exception is caught
			// and logged below.
			if (!client.isConnected()) {
				throw new Exception("MQTT Connection is NULL.");
			}
		} catch (Exception ex) {
			log.error("MQTT Connection error : " + ex.getMessage(), ex);
		}
	}

	@Override
	public void send(String json) throws Exception {
		send(DefaultDestination.MQTT, json);
	}

	@Override
	public void send(String destination, String json_text) throws Exception {
		try {
			if(!isConnected()) {
				connect(properties);
			}
			JSONObject last = new JSONObject();
			JSONObject data = JSONObject.fromObject(json_text);
			if (EventValidator.validate(data) == false) {
				return;
			}
			last.put("_event_type", "");
			last.put("_event_class", "JSON");
			last.put("_event_data", data.toString());
			MqttMessage message = new MqttMessage();
			// QoS 0 delivers at most once with no broker acknowledgement, and the message is not
			// retained for later subscribers.
			message.setQos(DEFAULT_MQTT_QOS);
			message.setPayload(last.toString().getBytes());
			message.setRetained(false);
			MqttTopic topic = client.getTopic(destination);
			MqttDeliveryToken token = topic.publish(message);
			// Blocks the caller until Paho marks this publish complete.
			token.waitForCompletion();
			log.debug("Publishing Event Message : destination=[" + destination + "] , json=["+ json_text +"]");
		} catch (Exception ex) {
			log.error("Event publishing error : " + ex.getMessage(), ex);
		}
	}

	@Override
	public void close() {	
		try {
			// Disconnect comes first because Paho only closes a client that is no longer
			// connected.
			client.disconnect();
			client.close();
		} catch(Exception ex) {
			log.error("MQTT Disconnect error : ", ex);
		}
	}

	@Override
	public boolean isConnected() throws Exception {
		return client.isConnected();
	}

	@Override
	public Object getClient() {
		return client;
	}


	/* 
	 * @see quaritra.client.EventClient#log(java.lang.String, long, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void log(String app_name, long timestamp, String level, String message, String exception) throws Exception {
		throw new Exception("Unsupport this method.");
	}
}
