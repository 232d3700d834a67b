package torredex.converters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Flattens JSON into a sorted map of dotted and indexed keys. Holds per-call state in fields, so
 * one instance must not convert two inputs concurrently.
 */
public class ConverterJsonToMap {
	private Map<String,String> mapresult;
	private JsonReader jsonReader;
	private boolean ignoreEmpty = true;
	
	/**
	 * Gera uma representação em formato plano de um objeto json.<br/>
	 * <code>{ items: [{a:'b'}, {a:'c'}] }</code> será representado como:<br/>
	 * <code>items[0].a = b<br/>items[1].a = c</code>.<br/>
	 * Um campo '_id_' define o índice do objeto na chave; um campo '_value_' usa apenas a chave com o índice.<br/>
	 * Vetores sem itens são representados como string vazia.<br/>
	 * Booleanos são representados como 'S' ou 'N'.<br/>
	 * Valores vazios são ignorados, a menos que {@link #setKeepEmpties()} seja chamado.<br/>
	 *
	 * @return Map&lt;chave, valor&gt;
	 */
	public Map<String, String> convert(JsonElement obj) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// Re-encodes the element as UTF-8 bytes so it can share the streaming path below.
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, ConvertionConstants.DEFAULT_ENCODING));
			new Gson().toJson(obj, writer);
			writer.flush();
		} catch (IOException ex) {
			throw new RuntimeException("Falha inesperada na codificação do objeto json", ex);
		}
		InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		
		try {
			return convert(inputStream);
		} catch (IOException ex) {
			throw new RuntimeException("Falha inesperada na codificação do objeto json", ex);
		}
	}
	
	/**
	 * Gera uma representação em formato plano de um objeto json.<br/>
	 * <code>{ items: [{a:'b'}, {a:'c'}] }</code> será representado como:<br/>
	 * <code>items[0].a = b<br/>items[1].a = c</code>.<br/>
	 * Um campo '_id_' define o índice do objeto na chave; um campo '_value_' usa apenas a chave com o índice.<br/>
	 * Vetores sem itens são representados como string vazia.<br/>
	 * Booleanos são representados como 'S' ou 'N'.<br/>
	 * Valores vazios são ignorados, a menos que {@link #setKeepEmpties()} seja chamado.<br/>
	 * 
	 * @param jsonstring Objeto json
	 * @return Map&lt;chave, valor&gt;
	 */
	public Map<String, String> convert(String jsonstring) {
		// Encodes with DEFAULT_ENCODING, the charset convert(InputStream) decodes with.
		InputStream inputStream = new ByteArrayInputStream(jsonstring.getBytes(Charset.forName(ConvertionConstants.DEFAULT_ENCODING)));
		
		try {
			return convert(inputStream);
		} catch (IOException ex) {
			throw new RuntimeException("Falha inesperada na codificação do objeto json", ex);
		}
	}
	
	/**
	 * Gera uma representação em formato plano de um objeto json.<br/>
	 * <code>{ items: [{a:'b'}, {a:'c'}] }</code> será representado como:<br/>
	 * <code>items[0].a = b<br/>items[1].a = c</code>.<br/>
	 * Um campo '_id_' define o índice do objeto na chave; um campo '_value_' usa apenas a chave com o índice.<br/>
	 * Vetores sem itens são representados como string vazia.<br/>
	 * Booleanos são representados como 'S' ou 'N'.<br/>
	 * Valores vazios são ignorados, a menos que {@link #setKeepEmpties()} seja chamado.<br/>
	 *
	 * @return Map&lt;chave, valor&gt;
	 */
	public Map<String, String> convert(InputStream stream) throws IOException {
		this.jsonReader = new JsonReader(new InputStreamReader(stream, ConvertionConstants.DEFAULT_ENCODING));
		// A fresh map per call, so results from earlier conversions are not shared.
		this.mapresult = new TreeMap<String, String>();
		this.handleJsonObject();
		return mapresult;
	}
	
	/**
	 * Percorre o elemento json raiz
	 */
	private void handleJsonObject() throws IOException {
		this.handleJsonObject("", "");
	}
	/**
	 * Percorre os campos de um objeto sem índice
	 * 
	 * @param lastKey chave do elemento superior.
	 * @param currentKey chave deste objeto.
	 */
	private void handleJsonObject(String lastKey, String currentKey) throws IOException {
		this.handleJsonObject(lastKey, currentKey, "");
	}
	
	/**
	 * Percorre os campos de um objeto
	 *
	 * @param parentKey chave do objeto pai
	 * @param nodeKey chave deste objeto
	 * @param nodeIndex índice deste objeto
	 */
	private void handleJsonObject(String parentKey, String nodeKey, String nodeIndex) throws IOException {
		JsonToken rootToken = jsonReader.peek();
		if (rootToken == JsonToken.BEGIN_ARRAY) {
			// Only a top-level array is handed to handleJsonArray; nested arrays under a key are
			// opened here and walked as object fields.
			if (parentKey.isEmpty() && nodeKey.isEmpty()) {
				this.handleJsonArray("", "");
				return;
			}
			jsonReader.beginArray();
			
		} else if (rootToken == JsonToken.BEGIN_OBJECT){
			jsonReader.beginObject();
			
		} else {
			throw new RuntimeException(
					String.format("Expected a json object or json array (parentKey:'%s', nodeKey:'%s', nodeIndex:'%s', token:'%s')",
							parentKey,nodeKey,nodeIndex,rootToken.name()));
		}
		
		// Builds this object's prefix: parent "a" and node "b" give "a.b"; an empty node key
		// leaves the parent unchanged.
		StringBuilder parentKeyStr = new StringBuilder(parentKey);
		if (nodeKey.length() > 0) {
			if (parentKeyStr.length() > 0) {
				parentKeyStr.append(".");
			}
			parentKeyStr.append(nodeKey);
		}
		
		String newNodeKey = "";
		StringBuilder newParentKeyStr = null;
		
		//Iterate over the fields on the object
		while (jsonReader.hasNext()) {
			JsonToken token = jsonReader.peek();
			
			switch (token) {
			case BEGIN_ARRAY: {
				//Begin Array
				if (StringUtils.isEmpty(newNodeKey)) {
					throw new RuntimeException(
							String.format("Falha separando array json. Elemento sem nome (parentKey:'%s', nodeKey:'%s', nodeIndex:'%s')",
									parentKey,nodeKey,nodeIndex));
				}
				
				newParentKeyStr = new StringBuilder(parentKeyStr);
				if (StringUtils.isNotEmpty(nodeIndex)) {
					newParentKeyStr.append("[").append(nodeIndex).append("]");
				}
				// An empty array still leaves a trace: field "tags" under "a" with zero items
				// stores "a.tags[]" with value "".
				if (this.handleJsonArray(newParentKeyStr.toString(), newNodeKey) == 0) {
					String newItemKey = newParentKeyStr.toString();
					newItemKey += (StringUtils.isNotEmpty(newItemKey) ? "." : "");
					newItemKey += newNodeKey + "[]";
					mapresult.put(newItemKey,"");
				}
				break;
				
			} case END_ARRAY:
				jsonReader.endArray();
				break;
				
			case BEGIN_OBJECT: {
				//Begin Object
				if (StringUtils.isEmpty(newNodeKey)) {
					throw new RuntimeException(
							String.format("Falha separando json. Objeto json sem nome (parentKey:'%s', nodeKey:'%s', nodeIndex:'%s')",
									parentKey,nodeKey,nodeIndex));
				}
				newParentKeyStr = new StringBuilder(parentKeyStr);
				if (StringUtils.isNotEmpty(nodeIndex)) {
					newParentKeyStr.append("[").append(nodeIndex).append("]");
				}
				this.handleJsonObject(newParentKeyStr.toString(), newNodeKey);
				break;
				
			} case END_OBJECT:
				jsonReader.endObject();
				break;
				
			case NAME: {
				newNodeKey = jsonReader.nextName();
				// A "_id_" field consumes its string value here and replaces the index used for
				// every later key in this object, so it should come before the fields it is meant
				// to index.
				if (newNodeKey.equals(ConvertionConstants.INDEX_NAME)) {
					nodeIndex = jsonReader.nextString();
				}
				break;
			}
			default: { //Literal value or unrecognized token
				StringBuilder newItemKeyStr = new StringBuilder();
				// Normal field under parent "items" at index 2 gives "items[2].name"; with no
				// parent, "[2].name" or just "name".
				if (!newNodeKey.equals(ConvertionConstants.VALUE_NAME)) {
					if (parentKeyStr.length() > 0) {
						newItemKeyStr.append(parentKeyStr);
						if (StringUtils.isNotEmpty(nodeIndex)) {
							newItemKeyStr.append("[");
	    					newItemKeyStr.append(nodeIndex);
	    					newItemKeyStr.append("]");
						}
						newItemKeyStr.append(".");
						newItemKeyStr.append(newNodeKey);
					} else {
						if (StringUtils.isNotEmpty(nodeIndex)) {
							newItemKeyStr.append("[");
	    					newItemKeyStr.append(nodeIndex);
	    					newItemKeyStr.append("]");
	    					newItemKeyStr.append(".");
						}
						newItemKeyStr.append(newNodeKey);
					}
				} else {
					if (StringUtils.isNotEmpty(nodeIndex)) {
						if (newItemKeyStr.length() <= 0 && parentKeyStr.length() > 0) {
							newItemKeyStr.append(parentKeyStr);
						}
    					newItemKeyStr.append("[");
    					newItemKeyStr.append(nodeIndex);
    					newItemKeyStr.append("]");
					}
				}
				
				String newItemKey = newItemKeyStr.toString();
				switch (token) {
				case STRING:
				case NUMBER:
					String value = jsonReader.nextString();
					// Empty strings are skipped unless setKeepEmpties was called; booleans and
					// nulls are always stored.
					if (!ignoreEmpty || StringUtils.isNotEmpty(value)) {
						mapresult.put(newItemKey,value);
					}
					break;
				case BOOLEAN:
					boolean valueb = jsonReader.nextBoolean();
					// Booleans are stored as "S" for true and "N" for false.
					mapresult.put(newItemKey,valueb ? "S" : "N");
					break;
				case NULL:
					jsonReader.skipValue();
					mapresult.put(newItemKey,"");
					break;
				default:
					throw new RuntimeException(
							String.format("Falha separando json. Token não suportado (parentKey:'%s', nodeKey:'%s', nodeIndex:'%s', token:'%s')",
									parentKey,nodeKey,nodeIndex,token.name()));
				}
				break;
			}
			} //switch
		}
		
		// Closes whichever container was opened at the top of this call, keeping the reader
		// balanced for the caller.
		if (rootToken == JsonToken.BEGIN_ARRAY) {
			jsonReader.endArray();
		} else if (rootToken == JsonToken.BEGIN_OBJECT){
			jsonReader.endObject();
		}
	}

	/**
	 * Percorre os campos de um array.
	 *
	 * @param parentKey String Chave do objeto que contem este array.
	 * @param currentKey String Chave atribuída a este array
	 * @return int Numero de itens no array.
	 * @throws IOException {@link IOException} 
	 */
	private int handleJsonArray(String parentKey, String currentKey) throws IOException {
		jsonReader.beginArray();

		StringBuilder strkey = new StringBuilder();
		if (parentKey.length() > 0) {
			strkey.append(parentKey).append(".");
		}
		if (currentKey.length() > 0) {
			strkey.append(currentKey);
		}
		
		String newNodeKey = "";
		int autoindex = 0;
		
		//Iterate over the elements in the array
		JsonToken token;
		// The loop exits at END_ARRAY, so the END_ARRAY and END_OBJECT cases below are not reached
		// in normal input.
		while ((token=jsonReader.peek()) != null && !token.equals(JsonToken.END_ARRAY)) {
			
			switch (token) {
			case BEGIN_ARRAY: {
				//Begin array
				handleJsonArray("", strkey.toString() + "[" + autoindex + "]");
				break;
			}
			
			case END_ARRAY: {
				//End array
				jsonReader.endArray();
				return autoindex;
			}
			
			case BEGIN_OBJECT: {
				//Begin object
				handleJsonObject(strkey.toString(), newNodeKey, String.valueOf(autoindex));
				break;
			}
			
			case END_OBJECT: {
				//End object
				jsonReader.endObject();
				return autoindex;
			}
			
			case STRING:
			case NUMBER:
			case BOOLEAN:
			case NULL: { //Literal value
				StringBuilder newItemKeyStr = new StringBuilder();
				if (strkey.length() > 0) {
					newItemKeyStr.append(strkey);
				}
				// Literal items use the position: "list" with items x, y gives "list[0]" and
				// "list[1]".
				newItemKeyStr.append("[");
				newItemKeyStr.append(autoindex);
				newItemKeyStr.append("]");

				String newItemKey = newItemKeyStr.toString();
				
				switch (token) {
				case STRING:
				case NUMBER:
					String value = jsonReader.nextString();
					if (!ignoreEmpty || StringUtils.isNotEmpty(value)) {
						mapresult.put(newItemKey,value);
					}
					break;
				case BOOLEAN:
					boolean valueb = jsonReader.nextBoolean();
					mapresult.put(newItemKey,valueb ? "S" : "N");
					break;
				case NULL:
					jsonReader.skipValue();
					mapresult.put(newItemKey,"");
					break;
				default:
					throw new RuntimeException(
							String.format("Falha separando json. Token não suportado (strkey:'%s', autoindex:'%d', token:'%s')",
									strkey.toString(), autoindex, token.name()));
				}
				break;
			}
			
			default: {
				throw new RuntimeException(
						String.format("Falha separando array json. Token inesperado (lastKey:'%s', currentKey:'%s', strkey:'%s', token:%s, autoindex:%d)",
								parentKey, currentKey, strkey.toString(), token.toString(), autoindex));
			}
			} //switch (token)
			// The counter advances even when an empty string is skipped, so indexes reflect array
			// positions.
			autoindex++;
		}
		
		jsonReader.endArray();
		
		// Returns the item count; 0 lets the caller record the empty array.
		return autoindex;
	}

	public ConverterJsonToMap setKeepEmpties() {
		this.ignoreEmpty = false;
		return this;
	}
}
