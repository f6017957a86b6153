/*
 * Checks EventValidator.validate on a full event, on events with one field removed or blanked at a
 * time, and on empty and null objects.
 */
package quaritra.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quaritra.json.JSONObject;

public class EventValidatorTest {

	static final String EVENT = "{\"tag_id\":\"T-1\",\"tag_name\":\"temp\",\"type\":\"POINT\",\"timestamp\":1700000000000,"
			+ "\"value\":\"21.5\",\"quality\":192,\"error_code\":0}";

	/** The full event with one field set to the given JSON value, or removed where it is null. */
	static JSONObject with(String key, String json_value) {
		// The pattern matches the key with a quoted or all-digit value and the comma after it; for
		// example, key quality with null drops "quality":192, completely.
		String json = EVENT.replaceFirst("\"" + key + "\":(\"[^\"]*\"|\\d+),?", json_value == null ? "" : "\"" + key + "\":" + json_value + ",");
		// Removing the last field, error_code, leaves "quality":192,} at the end; turning ,} into
		// } keeps the text valid JSON.
		return JSONObject.fromObject(json.replace(",}", "}"));
	}

	@Test
	public void fullEventPasses() {
		assertTrue(EventValidator.validate(JSONObject.fromObject(EVENT)));
	}

	@Test
	public void missingOrBlankRequiredFieldIsRejected() {
		for (String key : new String[] { "tag_id", "tag_name", "type", "timestamp", "quality", "error_code" }) {
			assertFalse(key + " missing", EventValidator.validate(with(key, null)));
		}
		for (String key : new String[] { "tag_id", "tag_name", "type", "value" }) {
			assertFalse(key + " blank", EventValidator.validate(with(key, "\" \"")));
		}
		assertFalse("timestamp not a number", EventValidator.validate(with("timestamp", "\"soon\"")));
	}

	@Test
	public void emptyOrNullEventIsRejected() {
		assertFalse(EventValidator.validate(new JSONObject()));
		// The text null gives the null object, which validate must reject just as it rejects an
		// empty one.
		assertFalse(EventValidator.validate(JSONObject.fromObject("null")));
	}
}
