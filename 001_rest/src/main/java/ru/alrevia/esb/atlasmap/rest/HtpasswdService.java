package ru.alrevia.esb.atlasmap.rest;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST resource for the AtlasMap htpasswd file.
 * <p/>
 * GET /                   -- the htpasswd file
 * GET /checksum           -- the checksum of the htpasswd file
 */
@Path("/")
public class HtpasswdService {
	/**
	 * Served at the resource root; JAX-RS writes the returned File's bytes as an octet stream.
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public File getFile() {
		return null;
	}

	/**
	 * Relative to the root path, so served at /checksum.
	 */
	@GET
	@Path("/checksum")
	@Produces("plain/text")
	public String getCheckSum() {
		return null;
	}
}
