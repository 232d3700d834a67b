/*
 * Exercises PropertySerializerDefault's write path, its line parsing and its bulk loading. The
 * serialize test installs a write hook that records each key and appends "!" to the value. The
 * deserialize test installs a read hook that upper-cases keys. The load test feeds one set of
 * lines through a file, a byte stream and a reader, and expects the same map each time.
 */
package torredex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertySerializerDefaultTest {

	@Test
	void serializeWritesKeyValueInCharsetAfterHook() throws IOException {
		List<String> hooked = new ArrayList<>();
		PropertySerializerDefault serializer = new PropertySerializerDefault(kv -> {
			hooked.add(kv.getKey());
			// The changed value appears in the written bytes, which shows the hook runs before
			// encoding.
			kv.setValue(kv.getValue() + "!");
		}, null, StandardCharsets.UTF_16LE);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializer.serialize(new ImmutablePair<>("k", "\u00e9"), out);
		assertArrayEquals("k=\u00e9!".getBytes(StandardCharsets.UTF_16LE), out.toByteArray());

		out.reset();
		// The charset argument overrides the UTF-16LE given to the constructor, for this call
		// only.
		serializer.serialize(new ImmutablePair<>("k", "\u00e9"), out, StandardCharsets.ISO_8859_1);
		assertArrayEquals("k=\u00e9!".getBytes(StandardCharsets.ISO_8859_1), out.toByteArray());

		out.reset();
		serializer.serialize(new ImmutablePair<>(" ", "x"), out);
		assertEquals(0, out.size());
		// Three calls were made but only two keys were recorded, so the blank key " " was dropped
		// before the hook ran.
		assertEquals(List.of("k", "k"), hooked);
	}

	@Test
	void deserializeSplitsAtFirstSeparatorAndRejectsEmptyKeys() {
		PropertySerializerDefault serializer = new PropertySerializerDefault(null, kv -> kv.setKey(kv.getKey().toUpperCase()));
		// Outer spaces are trimmed and the split happens at the first "=", so the value "b=c"
		// keeps the later separator. The read hook then turns "a" into "A".
		Map.Entry<String,String> entry = serializer.deserialize("  a=b=c ");
		assertEquals("A", entry.getKey());
		assertEquals("b=c", entry.getValue());

		assertNull(serializer.deserialize("no separator"));
		assertNull(serializer.deserialize("=x"));
		assertNull(serializer.deserialize(""));

		serializer.setRejectNullProperties(false);
		entry = serializer.deserialize("=x");
		assertEquals("", entry.getKey());
		assertEquals("x", entry.getValue());
		// An empty line stays rejected even after empty keys are allowed.
		assertNull(serializer.deserialize(""));
	}

	@Test
	void loadGivesSortedMapFromFileStreamAndReader(@TempDir Path dir) throws IOException {
		// The blank line, "rejected" (which has no "=") and "=3" are all dropped. The later "z=5"
		// replaces "z=1", and the expected keys come out sorted.
		String lines = "z=1\na=2\n\nrejected\n=3\nm=\u00e9\nz=5\n";
		String expected = "{a=2, m=\u00e9, z=5}";
		PropertySerializerDefault serializer = new PropertySerializerDefault();

		Path file = Files.writeString(dir.resolve("p.properties"), lines);
		assertEquals(expected, serializer.load(file.toFile()).toString());
		assertEquals(expected, serializer.load(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8))).toString());
		// getBytes() and InputStreamReader both use the platform default charset, so "é" still
		// round-trips.
		assertEquals(expected, serializer.load(new InputStreamReader(new ByteArrayInputStream(lines.getBytes()))).toString());
	}
}
