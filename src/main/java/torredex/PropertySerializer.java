/*
 * Declares how a single string key/value pair is written to an output stream, optionally in a
 * given charset, and how one text entry is parsed back into a pair. The load overloads read a
 * whole file, byte stream or character reader into a map of such pairs.
 */
package torredex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Map.Entry;

public interface PropertySerializer {
	public void serialize(Entry<String,String> entry, OutputStream outputStream) throws IOException;
	public void serialize(Entry<String,String> entry, OutputStream outputStream, Charset charset) throws IOException;
	public void serialize(KeyValue keyValue, OutputStream outputStream, Charset charset) throws IOException;
	public Entry<String,String> deserialize(String keyValue);

	public Map<String,String> load(File file) throws FileNotFoundException, IOException;
	public Map<String,String> load(InputStream inputStream) throws IOException;
	public Map<String,String> load(InputStreamReader inputStreamReader) throws IOException;
	
}
