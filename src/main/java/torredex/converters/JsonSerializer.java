/*
 * Provides Gson instances with HTML escaping disabled: one built lazily and shared through static
 * state, and fresh ones on request. The shared instance follows the static pretty-printing flag.
 * Changing the flag discards the cached instance, so the next getDefaultSerializer call rebuilds
 * it with the new setting.
 */
package torredex.converters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonSerializer {
	private static Gson gson = null;
	private static boolean prettyPrinting = false;
	
	/**
	 * Retorna o serializador padrão
	 */
	public static Gson getDefaultSerializer() {
		if (gson != null) {
			return gson;
		}
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.disableHtmlEscaping();
		if (prettyPrinting) {
			gsonBuilder.setPrettyPrinting();
		}
		
		gson = gsonBuilder.create();
		return gson;
	}
	
	public static boolean getPrettyPrinting() {
		return prettyPrinting;
	}
	
	public static void setPrettyPrinting(boolean prettyPrinting) {
		// Setting the same value again keeps the cached instance.
		if (JsonSerializer.prettyPrinting != prettyPrinting) {
			gson = null;
		}
		JsonSerializer.prettyPrinting = prettyPrinting;
	}
	
	/**
	 * Cria um novo serializador
	 */
	public static Gson newSerializer(boolean prettyPrinting) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.disableHtmlEscaping();
		if (prettyPrinting) {
			gsonBuilder.setPrettyPrinting();
		}
		
		return gsonBuilder.create();
	}
	
}
