/*
 * Publishes validated events and log records to Kafka through one string-keyed producer built by
 * connect. connect needs a host and a non-empty api_key, and send and log call connect again with
 * the stored properties whenever no producer exists yet. Each event is wrapped in an envelope
 * holding the original JSON as a string plus the API key. Log records go to the log topic without
 * validation. Failures in connect and send are logged and rethrown to the caller.
 */
package quaritra.client.kafka;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

import quaritra.client.DefaultDestination;
import quaritra.client.EventClient;
import quaritra.client.EventValidator;
import quaritra.json.JSONObject;

public class KAFKAEventClient implements EventClient {

	private final Log log = LogFactory.getLog(KAFKAEventClient.class);

	public static final int DEFAULT_PORT = 9092;

	private Producer<String, String>  producer = null;

	private Properties properties = null;

	private String api_key = "";

	@Override
	public void connect(Properties properties) throws Exception {
		try {
			this.properties = properties;
			String host = properties.getProperty("host");
			this.api_key = properties.getProperty("api_key");
			// This is checked before the producer is built, so a missing key leaves the producer
			// null, and the catch below logs the exception and rethrows it.
			if(StringUtils.isEmpty(api_key)) {
				throw new Exception("[api_key] is required for authentication.");
			}
			Properties k_props = new Properties();
			// Host broker1 gives bootstrap servers broker1:9092; the port is fixed and not read
			// from the properties.
			k_props.put("bootstrap.servers", host + ":" + DEFAULT_PORT);
			// With acks set to all, the broker confirms only after all in-sync replicas have the
			// record, and retries 3 resends failed batches.
			k_props.put("acks", "all");
			k_props.put("batch.size", 16384);
			k_props.put("retries", 3);
			// With linger.ms at 0, each batch is sent without waiting for more records;
			// buffer.memory is 32 MiB and max.request.size is 10 MiB.
			k_props.put("linger.ms", 0);
			k_props.put("buffer.memory", 33554432);
			k_props.put("max.request.size", 10485760); //10M  
			k_props.put("max.in.flight.requests.per.connection", 10485760); //10M  
			k_props.put("key.serializer",   "org.apache.kafka.common.serialization.StringSerializer");
			k_props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			this.producer =  new KafkaProducer<String, String>(k_props);
			log.info("KAFKA connected : broker=[" + host + ":" + DEFAULT_PORT + "]");
		} catch (Exception ex) {
			log.error("KAFKA connection failed : host = "+ properties.getProperty("host") +" : " + ex.getMessage(), ex);
			throw ex;
		}
	}

	@Override
	public void send(String json) throws Exception {
		send(DefaultDestination.KAFKA, json);
	}

	@Override
	public void send(String destination, String json_text) throws Exception {
		try {
			// Connects lazily with the stored properties, so the first send after a failed connect
			// tries to connect again.
			if(!isConnected()) {
				connect(properties);
			}
			if(StringUtils.isEmpty(api_key)) {
				throw new Exception("[api_key] is required for authentication.");
			}
			JSONObject last = new JSONObject();
			JSONObject data = JSONObject.fromObject(json_text);
			if (EventValidator.validate(data) == false) {
				return;
			}
			last.put("_event_type",  "");
			last.put("_event_class", "JSON");
			last.put("_event_data",  data.toString());
			last.put("_api_key",     api_key);
			// The key is a prefix plus the current milliseconds, so 1000 ms gives
			// PP-KAFKA-MSG-KEY-1000. producer.send is asynchronous and its result is not awaited.
			producer.send(new ProducerRecord<String, String>(destination, "PP-KAFKA-MSG-KEY-" + System.currentTimeMillis(), last.toString()));
			log.debug("Publishing Event Message : destination=[" + destination + "] , json=["+ data.toString()  +"]");
		} catch (Exception ex) {
			log.error("Event publishing error : " + ex.getMessage(), ex);
			throw ex;
		}
	}

	@Override
	public void close() {	
		try {
			if(producer != null) {
				producer.close();	
			} 
		} catch(Exception ex) {
			log.error("KAFKA disconnect error : ", ex);
		}
	}

	@Override
	public boolean isConnected() throws Exception {
		// True once a producer exists; this does not contact the broker.
		if(producer != null) {
			return true;	
		} else {
			return false;
		}
	}

	@Override
	public Object getClient() {
		return producer;
	}


	/* 
	 * @see quaritra.client.EventClient#log(java.lang.String, long, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void log(String app_name, long timestamp, String level, String message, String exception) throws Exception {
		if(!isConnected()) {
			connect(properties);
		}
		if(StringUtils.isEmpty(api_key)) {
			throw new Exception("[api_key] is required for authentication.");
		}
		// Log records bypass EventValidator and carry fixed class_name, method_name and
		// line_number values instead of caller details.
		JSONObject last = new JSONObject();
		last.put("app_name",    app_name);
		last.put("timestamp",   timestamp);
		last.put("level",       level);
		last.put("message",     message);
		last.put("throwable",   exception);

		last.put("class_name",  "EVENT-CLIENT");
		last.put("method_name", "LOG");
		last.put("line_number", "0");
		last.put("_api_key",    api_key);
		producer.send(new ProducerRecord<String, String>(DefaultDestination.KAFKA_LOG, "PP-KAFKA-LOG-KEY-" + System.currentTimeMillis(), last.toString()));
	}

}
