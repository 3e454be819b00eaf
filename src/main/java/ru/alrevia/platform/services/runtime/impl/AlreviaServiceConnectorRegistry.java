/*
 * Keeps connector descriptions registered under "direction-profileId" keys and, for an exchange,
 * picks one by the profile named in its headers. The profile name comes from the first listed
 * header that holds a non-null value. The key is built with a fixed "in-" or "out-" prefix. When
 * the name is found and registered, the connector's endpoint is written to the in message; in
 * every other case the exchange is left untouched.
 */
package ru.alrevia.platform.services.runtime.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;
import ru.alrevia.platform.services.runtime.AlreviaServiceConnectorInfo;

/**
 * Finds a target connector endpoint by profile and direction, and stores it in the
 * NTX_target_connector header of the exchange's in message.
 */
public class AlreviaServiceConnectorRegistry
extends CommonNamedReferenceListener<AlreviaServiceConnectorInfo> {

	/**
	 * Header names tried in list order; the first header with a non-null value wins.
	 */
	protected List<String> profileNameHeaders = new ArrayList<>();

	@Override
	protected String getObjectName(AlreviaServiceConnectorInfo connectorInfo) {
		// Key form must match the "in-"/"out-" prefixes used below, e.g. direction "in" and
		// profile "crm" give "in-crm".
		return String.format("%s-%s", connectorInfo.getDirection(), connectorInfo.getProfileId());
	}


	public void inConnectorFind(Exchange exchange) {
		String profileName = getProfileNameFromExchange(exchange);
		if (!CommonUtils.isValid(profileName)) {return;}

		// With header value "crm" the key is "in-crm", which finds only connectors whose direction
		// is exactly "in".
		String key = "in-" + profileName;

		if (!isRegistered(key)) {return;}
		AlreviaServiceConnectorInfo connectorInfo = getReference(key);

		// Any earlier value of this header is replaced.
		exchange.getIn().setHeader("NTX_target_connector", connectorInfo.getEndpoint());
	}

	public void outConnectorFind(Exchange exchange) {
		String profileName = getProfileNameFromExchange(exchange);
		if (!CommonUtils.isValid(profileName)) {return;}

		String key = "out-" + profileName;

		if (!isRegistered(key)) {return;}
		AlreviaServiceConnectorInfo connectorInfo = getReference(key);

		exchange.getIn().setHeader("NTX_target_connector", connectorInfo.getEndpoint());
	}


	/**
	 * Returns null when the list is empty or no listed header has a value; a non-string value is
	 * turned into text with toString.
	 */
	protected String getProfileNameFromExchange(Exchange exchange) {
		String result = null;
		Map<String, Object> headers = exchange.getIn().getHeaders();
		for (String headerName : profileNameHeaders) {
			if (!headers.containsKey(headerName)) {continue;}
			Object obj = headers.get(headerName);
			if (obj != null) {
				result = obj.toString();
				break;
			}
		}
		return result;
	}



	public List<String> getProfileNameHeaders() {
		return profileNameHeaders;
	}

	public void setProfileNameHeaders(List<String> profileNameHeaders) {
		this.profileNameHeaders = profileNameHeaders;
	}

}
