package torredex.converters;

public class ConvertionConstants {
	/**
	 * Codificação padrão.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Nome da chave de índice em array.
	 */
	public static final String INDEX_NAME = "_id_";

	/**
	 * Nome de um valor sem chave.
	 */
	public static final String VALUE_NAME = "_value_";

}
