package quaritra.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The project's JSON object: an event, or the envelope a client sends. Parsing and bean
 * conversion are handed to Jackson.
 */
public class JSONObject {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Null for the null object that fromObject gives for null or JSON null. */
	private final ObjectNode node;

	/**
	 * An empty object.
	 */
	public JSONObject() {
		this(MAPPER.createObjectNode());
	}

	private JSONObject(ObjectNode node) {
		this.node = node;
	}

	/**
	 * From JSON text, or from a Java bean by its properties. Null, JSON null and blank text give
	 * the null object.
	 */
	public static JSONObject fromObject(Object object) {
		JsonNode tree;
		try {
			tree = object instanceof String ? MAPPER.readTree((String) object) : MAPPER.valueToTree(object);
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException("Invalid JSON text : " + ex.getOriginalMessage(), ex);
		}
		if (tree == null || tree.isNull() || tree.isMissingNode()) {
			return new JSONObject(null);
		}
		if (!tree.isObject()) {
			throw new IllegalArgumentException("Not a JSON object : " + tree);
		}
		return new JSONObject((ObjectNode) tree);
	}

	public boolean isNullObject() {
		return node == null;
	}

	public boolean isEmpty() {
		return node == null || node.isEmpty();
	}

	/**
	 * The value as text, or null where the key is missing or null.
	 */
	public String getString(String key) {
		JsonNode value = node.get(key);
		if (value == null || value.isNull()) {
			return null;
		}
		return value.isValueNode() ? value.asText() : value.toString();
	}

	/**
	 * The value as a Long, or null where the key is missing or the value is not a number.
	 */
	public Long getLong(String key) {
		JsonNode value = node.get(key);
		return value != null && value.isNumber() ? Long.valueOf(value.longValue()) : null;
	}

	/**
	 * A String stays a JSON string, a number a number, and a JSONObject is nested as an object.
	 */
	public void put(String key, Object value) {
		node.set(key, value instanceof JSONObject ? ((JSONObject) value).node : MAPPER.valueToTree(value));
	}

	/**
	 * Compact JSON text.
	 */
	@Override
	public String toString() {
		return node == null ? "null" : node.toString();
	}
}
