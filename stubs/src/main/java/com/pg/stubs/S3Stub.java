/*
 * Stands in for Amazon S3: s3proxy over the jclouds "filesystem" blob store, listening on
 * http://127.0.0.1:<port> with path-style buckets. Each bucket is a folder under the base folder.
 * Requests are not authenticated: any identity and credential (signed or not) are accepted.
 * The gateway's jclouds 1.9.3 "aws-s3" provider reaches it with
 * -Daws-s3.endpoint=http://127.0.0.1:<port> -Djclouds.s3.virtual-host-buckets=false
 * -Djclouds.region.us-standard.endpoint=http://127.0.0.1:<port>
 * (the last one because creating a bucket in the default location goes to the region's endpoint).
 * Like S3 itself, multipart uploads need parts of at least 5 MB, except the last.
 */
package com.pg.stubs;

import java.net.URI;
import java.nio.file.Path;
import java.util.Properties;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

public final class S3Stub implements AutoCloseable {

	private final S3Proxy proxy;
	private final BlobStoreContext context;

	private S3Stub(S3Proxy proxy, BlobStoreContext context) {
		this.proxy = proxy;
		this.context = context;
	}

	/** Starts s3proxy on 127.0.0.1 (port 0 picks a free port), storing under baseFolder. */
	public static S3Stub start(int port, String baseFolder) throws Exception {
		Path base = Folders.create(baseFolder);
		Properties properties = new Properties();
		properties.setProperty("jclouds.filesystem.basedir", base.toString());
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").overrides(properties)
				.build(BlobStoreContext.class);
		S3Proxy proxy = S3Proxy.builder()
				.blobStore(context.getBlobStore())
				.endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.NONE, null, null)
				.build();
		try {
			proxy.start();
			while (!AbstractLifeCycle.STARTED.equals(proxy.getState())) {
				if (AbstractLifeCycle.FAILED.equals(proxy.getState())) {
					throw new IllegalStateException("s3proxy failed to start on port " + port);
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			proxy.stop();
			context.close();
			throw e;
		}
		return new S3Stub(proxy, context);
	}

	public int port() {
		return proxy.getPort();
	}

	/** The endpoint for -Daws-s3.endpoint, e.g. http://127.0.0.1:8085 */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	@Override
	public void close() throws Exception {
		proxy.stop();
		context.close();
	}
}
