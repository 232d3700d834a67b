package torredex;

import java.util.Map.Entry;

/**
 * Mutable key and value pair handed to the serialization hooks, which may change either in place.
 */
public class KeyValue {
	private String key;
	private String value;

	public KeyValue() {
	}
	/**
	 * Copies the entry's key and value, so the setters change only this pair and never the entry.
	 */
	public KeyValue(Entry<String,String> entry) {
		this.key = entry.getKey();
		this.value = entry.getValue();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Uses the serializer's own format, e.g. key "k" and value "v" give "k=v".
		return PropertySerializerDefault.format(key, value);
	}
}
