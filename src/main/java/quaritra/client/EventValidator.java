/*
 * Checks that an event JSON object carries every required field before a client publishes it. At
 * the first failure it logs a warning that names the field and returns false.
 */
package quaritra.client;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import quaritra.json.JSONObject;

public class EventValidator {

	private static final Log log = LogFactory.getLog(EventValidator.class);

	public static boolean validate(JSONObject json) {
		// Only the first failing check is reported, so a JSON with a blank tag_id and a blank
		// value logs only the tag_id warning.
		if (json.isEmpty() || json.isNullObject()) {
			log.warn("Event validation failed. JSON is empty.");
			return false;
		} else {
			// StringUtils.isBlank treats null, empty and whitespace-only strings alike, so a
			// tag_id of three spaces fails here.
			if (StringUtils.isBlank(json.getString("tag_id"))) {
				log.warn("Event validation failed. [tag_id] value is empty : JSON=" + json.toString());
				return false;
			}
			if (StringUtils.isBlank(json.getString("tag_name"))) {
				log.warn("Event validation failed. [tag_name] value is empty : JSON=" + json.toString());
				return false;
			}
			if (StringUtils.isBlank(json.getString("type"))) {
				log.warn("Event validation failed. [type] value is empty : JSON=" + json.toString());
				return false;
			}
			// timestamp, quality and error_code are read with getLong rather than checked as text,
			// while value is still checked as a string.
			if (Objects.isNull(json.getLong("timestamp"))) {
				log.warn("Event validation failed. [timestamp] value is empty : JSON=" + json.toString());
				return false;
			}
			if (StringUtils.isBlank(json.getString("value"))) {
				log.warn("Event validation failed. [value] value is empty : JSON=" + json.toString());
				return false;
			}
			if (Objects.isNull(json.getLong("quality"))) {
				log.warn("Event validation failed. [quality] value is empty : JSON=" + json.toString());
				return false;
			}
			if (Objects.isNull(json.getLong("error_code"))) {
				log.warn("Event validation failed. [error_code] value is empty: JSON=" + json.toString());
				return false;
			}
		}
		return true;
	}
}
