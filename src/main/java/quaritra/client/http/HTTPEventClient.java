/*
 * Posts validated events as JSON envelopes to an HTTP endpoint through an asynchronous Apache
 * client. connect stores the properties and starts the client, and send later reads the host from
 * those stored properties, so connect must run first. Errors in connect and send are logged and
 * not passed to the caller, and log always throws.
 */
package quaritra.client.http;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

import quaritra.client.DefaultDestination;
import quaritra.client.DefaultPort;
import quaritra.client.EventClient;
import quaritra.client.EventValidator;
import quaritra.json.JSONObject;

@Deprecated 
public class HTTPEventClient implements EventClient {

	private final Log log = LogFactory.getLog(HTTPEventClient.class);

	private CloseableHttpAsyncClient httpclient = null;

	private Properties properties = null;

	@Override
	public void connect(Properties properties) throws Exception {
		try {
			this.properties = properties;
			// Connect and socket timeouts are both 3000 ms, and the pool allows at most 100
			// connections per route and in total.
			RequestConfig request_config = RequestConfig.custom().setSocketTimeout(3000).setConnectTimeout(3000).build();

			httpclient = HttpAsyncClients.custom().setDefaultRequestConfig(request_config).setMaxConnPerRoute(100).setMaxConnTotal(100).build();
			// The async client must be started before execute can send requests.
			httpclient.start();
		} catch (Exception ex) {
			log.error("HTTP Connection error : " + ex.getMessage(), ex);
		}
	}

	@Override
	public void send(String json_text) throws Exception {
		send(DefaultDestination.HQTTP, json_text);
	}

	@Override
	public void send(String destination, String json_text) throws Exception {
		HttpPost request = null;
		try {
			JSONObject last = new JSONObject();
			JSONObject data = JSONObject.fromObject(json_text);
			// Invalid events are dropped without an exception; the only trace is the validator's
			// warning.
			if (EventValidator.validate(data) == false) {
				return;
			}
			last.put("_event_type", "");
			last.put("_event_class", "JSON");
			last.put("_event_data", data.toString());
			// Host gw with the default destination gives a POST to gw on port 8088 at path
			// /api/v1/queue/event.
			request = new HttpPost("http://" + properties.getProperty("host") + ":" + DefaultPort.HQTTP + destination);
			StringEntity entity = new StringEntity(last.toString());
			request.setEntity(entity);
			request.setHeader("Content-Type", "text/json");
			// execute returns without waiting and the returned future is discarded, so the
			// response is not inspected here.
			httpclient.execute(request, null);
		} catch (Exception ex) {
			log.error("Event publishing error : " + ex.getMessage(), ex);
		}
	}

	@Override
	public void close() {
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	@Override
	public boolean isConnected() throws Exception {
		// Reports only whether a client object exists, not whether the server is reachable.
		if (httpclient != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getClient() {
		return httpclient;
	}

	@Override
	public void log(String app_name, long timestamp, String level, String message, String exception) throws Exception {
		throw new Exception("Unsupport this method.");
	}

}
