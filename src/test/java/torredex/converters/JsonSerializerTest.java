/*
 * Checks that the Gson instance returned by JsonSerializer is reused while the pretty-printing
 * mode stays the same and is replaced when the mode changes. It also checks that
 * newSerializer(true) pretty-prints.
 */
package torredex.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

class JsonSerializerTest {
	private static final Map<String,String> MAP = Map.of("a", "<=");

	@Test
	void defaultSerializerIsSharedUntilModeChanges() {
		Gson gson = JsonSerializer.getDefaultSerializer();
		// The unescaped "<=" shows that HTML escaping is off.
		assertEquals("{\"a\":\"<=\"}", gson.toJson(MAP));
		JsonSerializer.setPrettyPrinting(false);
		assertSame(gson, JsonSerializer.getDefaultSerializer());

		JsonSerializer.setPrettyPrinting(true);
		try {
			Gson pretty = JsonSerializer.getDefaultSerializer();
			assertNotSame(gson, pretty);
			assertEquals("{\n  \"a\": \"<=\"\n}", pretty.toJson(MAP));
		} finally {
			JsonSerializer.setPrettyPrinting(false);
		}
	}

	@Test
	void newSerializerPrettyPrints() {
		assertEquals("{\n  \"a\": \"<=\"\n}", JsonSerializer.newSerializer(true).toJson(MAP));
	}
}
