/*
 * Writes each key/value pair as key=value bytes and parses such text back, reading whole sources
 * line by line into a sorted map. Optional hooks let callers alter a pair just before it is
 * written or just after it is parsed. The File and InputStream load overloads wrap their source in
 * a reader that uses the instance charset. They then delegate to the reader overload, which calls
 * deserialize once per line through deserializeToMaṕ.
 */
package torredex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertySerializerDefault implements PropertySerializer {
	private static final Logger log = LogManager.getLogger();
	
	private static final String SEPARATOR = "=";
	
	/**
	 * Used by the two-argument serialize and by the File and InputStream loads; the constructors
	 * replace a null charset with UTF-8.
	 */
	private Charset charset;
	private Consumer<KeyValue> preSerialization = null;
	private Consumer<KeyValue> posDeserialization = null;
	/**
	 * When true, entries with an empty key are dropped rather than written or parsed; serialize
	 * also drops blank keys. Defaults to true.
	 */
	private boolean rejectNullProperties = true;

	public PropertySerializerDefault(Consumer<KeyValue> preSerialization, Consumer<KeyValue> posDeserialization, Charset charset) {
		this.preSerialization = preSerialization;
		this.posDeserialization = posDeserialization;
		this.charset = charset != null
				? charset
				: StandardCharsets.UTF_8;
	}
	public PropertySerializerDefault() {
		this(null, null, null);
	}
	public PropertySerializerDefault(Consumer<KeyValue> preSerialization, Consumer<KeyValue> posDeserialization) {
		this(preSerialization, posDeserialization, null);
	}
	public PropertySerializerDefault(Charset charset) {
		this(null, null, charset);
	}
	
	/**
	 * No escaping is applied: format("a", "b=c") gives "a=b=c", which deserialize splits at the
	 * first '=' back into key "a" and value "b=c". A null value is concatenated as the text
	 * "null".
	 */
	public static String format(String key, String value) {
		return key + SEPARATOR + value;
	}
	
	@Override
	public void serialize(Entry<String, String> entry, OutputStream outputStream) throws IOException {
		this.serialize(entry, outputStream, this.charset);
	}

	@Override
	public void serialize(Entry<String, String> entry, OutputStream outputStream, Charset charset) throws IOException {
		this.serialize(new KeyValue(entry), outputStream, charset);
	}

	@Override
	public void serialize(KeyValue keyValue, OutputStream outputStream, Charset charset) throws IOException {
		// The key is checked before the preSerialization hook runs, so the hook only sees pairs
		// that passed this check. No line terminator is written after the entry.
		if (this.isRejectNullProperties() && StringUtils.isBlank(keyValue.getKey())) {
			log.debug(String.format("Rejeitando nome de propriedade nulo em '%s", keyValue.toString()));
			return;
		}
		if (this.preSerialization != null) {
			this.preSerialization.accept(keyValue);
		}
		String prop = format(keyValue.getKey(),keyValue.getValue());
		outputStream.write(prop.getBytes(charset));
	}

	@Override
	public Entry<String, String> deserialize(String keyValueArg) {
		// Only the outer ends are trimmed, so " a = b " becomes "a = b", giving key "a " and value
		// " b".
		String keyValue = keyValueArg.trim();
		int sepIndex = keyValue.indexOf(SEPARATOR);
		// -1 means no separator, including blank lines, and is always rejected; index 0 means an
		// empty key and is rejected while rejection is on.
		if (sepIndex < 0 || this.isRejectNullProperties() && sepIndex == 0) {
			log.debug(String.format("Rejeitando nome de propriedade nulo em '%s", keyValueArg));
			return null;
		}
		KeyValue kv = new KeyValue();
		kv.setKey(keyValue.substring(0, sepIndex));
		kv.setValue(keyValue.substring(sepIndex+1));
		
		// The hook may rewrite the key or value, and the returned pair is built from the hook's
		// result.
		if (this.posDeserialization != null) {
			this.posDeserialization.accept(kv);
		}

		return new ImmutablePair<String,String>(kv.getKey(), kv.getValue());
	}

	@Override
	public Map<String, String> load(File file) throws FileNotFoundException, IOException {
		// Reads with this.charset, the charset serialize writes with.
		try (FileReader reader = new FileReader(file, this.charset)) {
			return this.load(reader);
		}
	}

	@Override
	public Map<String, String> load(InputStream inputStream) throws IOException {
		// InputStreamReader here also reads with this.charset, and closing it closes the caller's
		// stream.
		try (InputStreamReader reader = new InputStreamReader(inputStream, this.charset)) {
			return this.load(reader);
		}
	}

	@Override
	public Map<String, String> load(InputStreamReader inputStreamReader) throws IOException {
		try (BufferedReader stream = new BufferedReader(inputStreamReader)){
			String line;
			// TreeMap keeps the keys sorted; when a key repeats, the later line's value replaces
			// the earlier one.
			Map<String,String> map = new TreeMap<>();
			while ((line = stream.readLine()) != null) {
				this.deserializeToMaṕ(map, line);
			}
			return map;
		}
	}
	
	/**
	 * Lines that deserialize rejects come back as null and are skipped without touching the map.
	 */
	protected void deserializeToMaṕ(Map<String,String> map, String contextKeyValue) {
		Entry<String,String> entry = this.deserialize(contextKeyValue);
		if (entry == null) {
			return;
		}
		map.put(entry.getKey(), entry.getValue());
	}
	
	public boolean isRejectNullProperties() {
		return rejectNullProperties;
	}

	public void setRejectNullProperties(boolean rejectNullProperties) {
		this.rejectNullProperties = rejectNullProperties;
	}

}
