package quaritra.client;

import java.util.Properties;

/**
 * Common contract for every transport client. The implementations keep the properties passed to
 * connect and reuse them when they reconnect, so connect should run before send or log.
 */
public interface EventClient {

	/**
	 * 연결
	 * 
	 * @param properties
	 * @throws Exception
	 */
	public void connect(Properties properties) throws Exception;

	/**
	 * 전송
	 * 
	 * @param json_msg
	 * @throws Exception
	 */
	public void send(String json_msg) throws Exception;

	/**
	 * 전송
	 * 
	 * @param destination
	 * @param json_msg
	 * @throws Exception
	 */
	public void send(String destination, String json_msg) throws Exception;
	
	/**
	 * 로그 전송
	 * 
	 * @param app_name
	 * @param timestamp
	 * @param level
	 * @param message
	 * @param exception
	 * @throws Exception
	 */
	public void log(String app_name, long timestamp, String level, String message, String exception) throws Exception;
	
	/**
	 * 닫기
	 */
	public void close();

	/**
	 * 연결여부
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isConnected() throws Exception;

	/**
	 * 클라이언트
	 * 
	 * @return
	 */
	public Object getClient();

}
