package ru.alrevia.esb.resources;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class AlreviaResourceURLFactory {
	
	public static final String DEFAULT_GLOBAL_PROTOCOL = "alrevia-resource";
	
	private AlreviaResourceURLFactory() {
	}

	public static URI getLocalUri(String resourceUrl) throws URISyntaxException {
		return getLocalUri(resourceUrl, DEFAULT_GLOBAL_PROTOCOL);
	}

	public static URI getLocalUri(String resourceUrl, String globalProtocol) throws URISyntaxException {
		return new URI(normalizeResourceUrl(resourceUrl, globalProtocol));
	}

	public static String normalizeResourceUrl(String url) {
		return normalizeResourceUrl(url, DEFAULT_GLOBAL_PROTOCOL);
	}

	public static String normalizeResourceUrl(String url, String globalProtocol) {
		String result  = url;
		boolean changed = true;
		while (changed) {
			changed = false;
			while (result.startsWith("/")) {
				result = result.substring(1);
				changed = true;
			}
			if (result.startsWith(globalProtocol+":") || result.startsWith(globalProtocol+"/")) {
				result = result.substring(globalProtocol.length() + 1);
				changed = true;
			}
		}
		// Without a colon, the first slash becomes one, so "a/b" gives "a:b", and a bare "x" gives
		// "x:".
		int i = result.indexOf(":");
		if (i<0) {
			i = result.indexOf("/");
			if (i<0) {
				result+=":";
			} else {
				result = result.substring(0,i).concat(":").concat(result.substring(i+1));
			}
		}
		return result;
	}
	
	public static URL getGlobalUrl(AlreviaResource resource) throws MalformedURLException {
		return getGlobalUrl(resource, DEFAULT_GLOBAL_PROTOCOL);
	}

	public static URL getGlobalUrl(String resourceUrl) throws MalformedURLException {
		return getGlobalUrl(resourceUrl, DEFAULT_GLOBAL_PROTOCOL);
	}

	public static URL getGlobalUrl(AlreviaResource resource, String globalProtocol) throws MalformedURLException {
		return getGlobalUrl(resource.getURL(), globalProtocol);
	}
	
	public static URL getGlobalUrl(String resourceUrl, String globalProtocol) throws MalformedURLException {
		if (resourceUrl.startsWith(globalProtocol+"://")) {
			return new URL(resourceUrl);
		} else {
			String localProtocol = "";
			String resourcePath = resourceUrl;
			int i = resourceUrl.indexOf(':');
			if (i>0) {
				localProtocol = resourceUrl.substring(0,i);
				resourcePath = resourceUrl.substring(i+1);
			}
			while (resourcePath.startsWith("/"))
				resourcePath = resourcePath.substring(1);
			String p;
			if (localProtocol.length() > 0)
				p = localProtocol.concat("/").concat(resourcePath);
			else
				p = resourcePath;
			
			while (p.startsWith("/"))
				p = p.substring(1);
			return new URL(globalProtocol.concat("://").concat(p));
		}
	}
}
