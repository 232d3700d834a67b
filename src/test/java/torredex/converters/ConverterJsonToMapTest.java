/*
 * Checks how ConverterJsonToMap flattens JSON into keys built from dotted names and bracketed
 * indexes. The input can be a string, a stream or a parsed element. It also checks the value rules
 * that RULES triggers and the rejection of a root that is a scalar.
 */
package torredex.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

class ConverterJsonToMapTest {
	private static final String ITEMS = "{\"items\":[{\"a\":\"b\"},{\"a\":\"\u00e7\"}]}";
	/**
	 * An element's "_id_" replaces its array index in the key, and its "_value_" becomes the value
	 * at that key, as the expected "list[7].n=x" and "list[k]=v" show.
	 */
	private static final String RULES = "{\"o\":{\"p\":{\"q\":\"r\"}},"
			+ "\"list\":[{\"_id_\":\"7\",\"n\":\"x\"},{\"_id_\":\"k\",\"_value_\":\"v\"}],"
			+ "\"empty\":[],\"t\":true,\"f\":false,\"z\":null,\"s\":\"\",\"nums\":[1,\"\",2]}";

	@Test
	void convertFlattensStringStreamAndElement() throws IOException {
		String expected = "{items[0].a=b, items[1].a=\u00e7}";
		assertEquals(expected, new ConverterJsonToMap().convert(ITEMS).toString());
		assertEquals(expected, new ConverterJsonToMap().convert(new ByteArrayInputStream(ITEMS.getBytes(StandardCharsets.UTF_8))).toString());
		assertEquals(expected, new ConverterJsonToMap().convert(JsonParser.parseString(ITEMS)).toString());
	}

	@Test
	void convertAppliesKeyAndValueRules() {
		// true gives S, false gives N, and null or an empty array gives an empty value. Empty
		// strings are dropped unless setKeepEmpties is on, yet nums[2] keeps its position.
		assertEquals("{empty[]=, f=N, list[7].n=x, list[k]=v, nums[0]=1, nums[2]=2, o.p.q=r, t=S, z=}",
				new ConverterJsonToMap().convert(RULES).toString());
		assertEquals("{empty[]=, f=N, list[7].n=x, list[k]=v, nums[0]=1, nums[1]=, nums[2]=2, o.p.q=r, s=, t=S, z=}",
				new ConverterJsonToMap().setKeepEmpties().convert(RULES).toString());
		// With an array root, each key starts with a bracket.
		assertEquals("{[0].a=b, [1]=S}", new ConverterJsonToMap().convert("[{\"a\":\"b\"},true]").toString());
	}

	@Test
	void convertRejectsRootThatIsNotObjectOrArray() {
		assertThrows(RuntimeException.class, () -> new ConverterJsonToMap().convert("5"));
	}
}
