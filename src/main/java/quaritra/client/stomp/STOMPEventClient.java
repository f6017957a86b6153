/*
 * Publishes events as JSON text messages to a STOMP broker through the JMS API. connect stores the
 * properties, opens a connection to the host on a fixed port, and creates one session that every
 * send shares. Each send reconnects with the stored properties if needed. It then wraps the
 * payload in an envelope with _event_type, _event_class and _event_data keys, and sends it through
 * a producer created for that call. close releases the session and connection and nulls both, so
 * the next send reconnects.
 */
package quaritra.client.stomp;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fusesource.stomp.jms.StompJmsConnectionFactory;
import org.fusesource.stomp.jms.StompJmsDestination;

import quaritra.client.DefaultDestination;
import quaritra.client.DefaultPort;
import quaritra.client.EventClient;
import quaritra.client.EventValidator;
import quaritra.json.JSONObject;

public class STOMPEventClient implements EventClient {
	
	private final Log log = LogFactory.getLog(STOMPEventClient.class);
	
	public static final int DEFAULT_PORT = DefaultPort.STOMP;
	
	/**
	 * Both stay null until connect succeeds and again after close.
	 */
	private Connection     connection = null;
	private Session        session = null;
	/**
	 * Kept from the last connect call so the send methods can reconnect on their own; it is null
	 * if no connect has run yet.
	 */
	private Properties     properties = null;
	
	@Override
	public void connect(final Properties properties) throws Exception {
		try {
			this.properties = properties;
			String host     = properties.getProperty("host");
			String user     = properties.getProperty("user");
			String password = properties.getProperty("password");
			StompJmsConnectionFactory factory = new StompJmsConnectionFactory();
			// No port property is read, so the broker URI always uses DEFAULT_PORT with the given
			// host.
			factory.setBrokerURI("tcp://" + host + ":" + DEFAULT_PORT);
			connection = factory.createConnection(user, password);
			
			connection.start();

			// The session is not transacted, so each sent message goes out without a commit.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		} catch (Exception ex) {
			log.error("STOMP connection failed : host = " + properties.getProperty("host") + " : " + ex.getMessage(), ex);
			// Resets both fields to null, so isConnected reports false and a later send tries
			// connect again.
			close();
			throw ex;
		}
	}

	@Override
	public void send(String json) throws Exception {
		send(DefaultDestination.STOMP, json);
	}
	
	
	public void send(String destination, Object event) throws Exception {
		MessageProducer producer = null;
		try {
			if(!isConnected()){
				// Uses whatever properties the last connect call stored.
				connect(properties);
			}

			JSONObject last = new JSONObject();
			if (EventValidator.validate(last)) {
				return;
			}
			// The event type is the runtime class name, and the data is the object converted by
			// JSONObject.fromObject.
			last.put("_event_type", event.getClass().getName());
			last.put("_event_class", "JSON");
			last.put("_event_data", JSONObject.fromObject(event));
			Destination dest = new StompJmsDestination(destination);
			producer = session.createProducer(dest);
			// Non-persistent delivery means the broker is not asked to store the message durably.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            TextMessage msg = session.createTextMessage( last.toString() );
            // The id comes from the millisecond clock, so two sends in the same millisecond carry
            // the same id.
            msg.setStringProperty("id", "STOMP_" + System.currentTimeMillis());
            producer.send(msg);
            log.debug("Publishing Event Message : eventName=[" + event.getClass().getName() + "] , json=[" + last.toString() + "]");
		} catch (Exception ex) {
			log.error("Event publishing error : " + ex.getMessage(), ex);
			throw ex;
		} finally{
			if(producer != null){
			    producer.close();
			}
		}
	}
	
	@Override
	public void send(String destination, String json_text) throws Exception {

		MessageProducer producer = null;

		try {

			if(!this.isConnected()){
				connect(properties);
			}
			JSONObject last = new JSONObject();
			// An empty type with class "String" marks a raw JSON payload; malformed json_text
			// fails in fromObject and is logged and rethrown.
			last.put("_event_type", "");
			last.put("_event_class", "String");
			last.put("_event_data", JSONObject.fromObject(json_text));
			Destination dest = new StompJmsDestination(destination);
			producer = session.createProducer(dest);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            TextMessage msg = session.createTextMessage( last.toString() );
            msg.setStringProperty("id", "STOMP_" + System.currentTimeMillis());
            producer.send(msg);
            producer.close();
            log.debug("Publishing Event Message : destination=[" + destination + "] , json=[" + last.toString() + "]");
		} catch (Exception ex) {
			log.error("Event publishing error : " + ex.getMessage(), ex);
			throw ex;
		} finally{
			if(producer != null){
			    producer.close();
			}
		}
	}

	@Override
	public void close() {
		try {
			if (session != null) {
				session.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
			log.error("STOMP disconnect error : ", ex);
		}
		session = null;
		connection = null;
	}


	@Override
	public boolean isConnected() throws Exception {
		// Checks only that a connection object exists, not that the broker is still reachable.
		if(connection != null){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public Object getClient() {
		return connection;
	}

	@Override
	public void log(String app_name, long timestamp, String level, String message, String throwable) throws Exception  {
		throw new Exception("Unsupport this method.");
	}

}
