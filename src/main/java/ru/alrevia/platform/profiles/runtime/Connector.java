package ru.alrevia.platform.profiles.runtime;

/**
 * Common interface for connectors instances
 */
public interface Connector {
	/**
	 * Returns the ID of the connector
	 * 
	 * @return Connector ID
	 */
	String getId();
	
	/**
	 * Returns the type of the connector
	 * 
	 * @return Type name
	 */
	String getType();
	
	/**
	 * Returnes the protocol used to communicate with external system
	 * 
	 * @return Protocol name
	 */
	String getProtocol();
	
	/**
	 * Returns the classifier of the system on the other side of the communication
	 * 
	 * @return Classifier
	 */
	String getClassifier();
	
	/**
	 * Returns value of connector property
	 * 
	 * @param propertyName Property name
	 * @return Property value, if exist, or null
	 */
	String getProperty(String propertyName);
}
