/*
 * Test stand-in, not part of the library: starts on localhost what the clients connect to, and
 * prints each message that arrives (destination, key where there is one, body).
 * - a real Kafka broker (single node KRaft) on 9092;
 * - a real ActiveMQ Classic broker, STOMP on 61000 and MQTT on 1883;
 * - a small stand-in for the HTTP event server, which can't be had here, on 8088: it takes
 *   POST /api/v1/queue/... and answers 200.
 * The tests start it in their own JVM and read back what arrived with next(destination).
 */
package quaritra.stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.metadata.storage.Formatter;

import com.sun.net.httpserver.HttpServer;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

public class Brokers {

	/** What arrived, by destination: kafka://topic, queue://name, topic://name, http:path. */
	private static final Map<String, BlockingQueue<String[]>> arrived = new ConcurrentHashMap<>();

	private static KafkaRaftServer kafka;
	private static File kafka_dir;
	private static BrokerService activemq;
	private static HttpServer http;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Brokers up: Kafka localhost:9092, STOMP 61000, MQTT 1883, HTTP 8088. Ctrl-C stops them.");
		Thread.currentThread().join();
	}

	/**
	 * Starts all of them once in this JVM; they stop when the JVM ends.
	 */
	public static synchronized void start() throws Exception {
		if (kafka != null) {
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(Brokers::stop));
		startKafka();
		startActiveMQ();
		http = HttpServer.create(new InetSocketAddress("localhost", 8088), 0);
		http.createContext("/api/v1/queue/", exchange -> {
			boolean post = "POST".equals(exchange.getRequestMethod());
			if (post) {
				arrive("http:" + exchange.getRequestURI().getPath(), null, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(post ? 200 : 405, -1);
			exchange.close();
		});
		http.start();
	}

	private static void startKafka() throws Exception {
		kafka_dir = Files.createTempDirectory("kafka").toFile();
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@localhost:9093");
		props.put("listeners", "PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093");
		props.put("controller.listener.names", "CONTROLLER");
		props.put("log.dirs", kafka_dir.getPath());
		// Kafka's default replication factor for the offsets topic is 3, which a single broker
		// cannot meet; setting it to 1 lets the consumer group below commit its offsets.
		props.put("offsets.topic.replication.factor", "1");
		// By default, Kafka waits 3 s before the first group rebalance; setting it to 0 lets the
		// reader start consuming at once.
		props.put("group.initial.rebalance.delay.ms", "0");
		new Formatter().setClusterId(Uuid.randomUuid().toString()).setNodeId(1).setControllerListenerName("CONTROLLER")
				.setMetadataLogDirectory(kafka_dir.getPath()).setDirectories(List.of(kafka_dir.getPath())).run();
		kafka = new KafkaRaftServer(KafkaConfig.fromProps(props, false), Time.SYSTEM);
		kafka.startup();

		Properties c_props = new Properties();
		c_props.put("bootstrap.servers", "localhost:9092");
		c_props.put("group.id", "brokers-stub");
		c_props.put("auto.offset.reset", "earliest");
		// A pattern subscription sees new topics only when metadata refreshes, which Kafka does
		// every five minutes by default; 500 ms makes topics such as sensor show up quickly.
		c_props.put("metadata.max.age.ms", "500");
		KafkaConsumer<String, String> consumer = new KafkaConsumer<>(c_props, new StringDeserializer(), new StringDeserializer());
		consumer.subscribe(Pattern.compile(".*"));
		Thread reader = new Thread(() -> {
			while (true) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
					arrive("kafka://" + record.topic(), record.key(), record.value());
				}
			}
		}, "kafka-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private static void startActiveMQ() throws Exception {
		activemq = new BrokerService();
		// Messages stay in memory and are lost when the broker stops, unlike ActiveMQ's default,
		// which keeps them on disk.
		activemq.setPersistent(false);
		activemq.setUseJmx(false);
		activemq.setAdvisorySupport(false);
		activemq.addConnector("stomp://localhost:61000");
		activemq.addConnector("mqtt://localhost:1883");
		activemq.start();
		activemq.waitUntilStarted();

		Connection connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageListener listener = message -> {
			try {
				arrive(((ActiveMQDestination) message.getJMSDestination()).getQualifiedName(), null, body(message));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		};
		session.createConsumer(session.createQueue(">")).setMessageListener(listener);
		session.createConsumer(session.createTopic(">")).setMessageListener(listener);
		connection.start();
	}

	private static String body(Message message) throws Exception {
		if (message instanceof TextMessage) {
			return ((TextMessage) message).getText();
		}
		BytesMessage bytes = (BytesMessage) message;
		byte[] data = new byte[(int) bytes.getBodyLength()];
		bytes.readBytes(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	private static void arrive(String destination, String key, String body) {
		System.out.println("[" + destination + "]" + (key == null ? "" : " key=" + key) + " " + body);
		queue(destination).add(new String[] { key, body });
	}

	private static BlockingQueue<String[]> queue(String destination) {
		return arrived.computeIfAbsent(destination, d -> new LinkedBlockingQueue<>());
	}

	/**
	 * The next message that arrived at the destination as { key, body }, waiting up to 30 s; null
	 * when none came.
	 */
	public static String[] next(String destination) throws InterruptedException {
		return queue(destination).poll(30, TimeUnit.SECONDS);
	}

	private static void stop() {
		try {
			if (http != null) {
				http.stop(0);
			}
			if (activemq != null) {
				activemq.stop();
			}
			kafka.shutdown();
			kafka.awaitShutdown();
			Utils.delete(kafka_dir);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
