import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import torredex.PropertySerializerDefault;
import torredex.converters.ConverterJsonToMap;
import torredex.converters.JsonSerializer;

/**
 * Flattens the JSON file named by the first argument, writes its entries as "key=value" lines and
 * loads those lines back into a map, printed as JSON.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Map<String,String> flat;
		// The path of the JSON file must be the first argument.
		try (InputStream json = new FileInputStream(args[0])) {
			flat = new ConverterJsonToMap().convert(json);
		}

		PropertySerializerDefault serializer = new PropertySerializerDefault();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (Map.Entry<String,String> entry : flat.entrySet()) {
			serializer.serialize(entry, buffer);
			// The serializer leaves line ends to its caller.
			buffer.write('\n');
		}
		System.out.print(buffer.toString(StandardCharsets.UTF_8));

		// Reading the written lines back gives the entries sorted by key.
		Map<String,String> loaded = serializer.load(new ByteArrayInputStream(buffer.toByteArray()));
		// Pretty printing is a global mode of the shared default serializer, so it must be set
		// before getDefaultSerializer is called.
		JsonSerializer.setPrettyPrinting(true);
		System.out.println(JsonSerializer.getDefaultSerializer().toJson(loaded));
	}
}
