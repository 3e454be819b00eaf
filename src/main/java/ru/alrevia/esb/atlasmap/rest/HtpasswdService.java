package ru.alrevia.esb.atlasmap.rest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST resource for the AtlasMap htpasswd file.
 * <p/>
 * GET /                   -- the htpasswd file
 * GET /checksum           -- the checksum of the htpasswd file (MD5, lowercase hex)
 * The file's path is a setting (filePath).
 */
@Path("/")
public class HtpasswdService {

	private String filePath;

	/**
	 * Served at the resource root; JAX-RS writes the returned File's bytes as an octet stream.
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public File getFile() {
		return new File(filePath);
	}

	/**
	 * Relative to the root path, so served at /checksum.
	 */
	@GET
	@Path("/checksum")
	@Produces(MediaType.TEXT_PLAIN)
	public String getCheckSum() throws IOException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(getFile().toPath()));
		return HexFormat.of().formatHex(digest);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
