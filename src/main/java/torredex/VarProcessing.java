package torredex;

/**
 * Callback receiving each value of a composite key; it may throw any checked exception.
 */
@FunctionalInterface
public interface VarProcessing {
	/**
	 * Processa um valor para uma chave de valor composta
	 */
	void put(String value) throws Exception;
}
