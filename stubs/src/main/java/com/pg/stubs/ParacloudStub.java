/*
 * Stands in for the main server ("paracloud"): an HTTP server on 127.0.0.1 answering the
 * /paracloud/... calls the gateway makes, from and into the shared MongoDB database.
 * It runs on the Netty server of HttpServerBase, which sends header names as written ("saltKey",
 * "syncRevisionId"); the gateway matches them case-sensitively.
 */
package com.pg.stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bson.types.ObjectId;

public final class ParacloudStub extends HttpServerBase {

	private static final String CLOUD = "/paracloud/cloud/([^/]+)";

	private final MongoClient client;
	private final ParacloudData data;
	private final List<Route> routes;

	private ParacloudStub(MongoClient client, String database) {
		this.client = client;
		this.data = new ParacloudData(client.getDatabase(database));
		this.routes = List.of(
				new Route("GET", CLOUD + "/pcitoken", this::pciToken),
				new Route("POST", CLOUD + "/load/encryptionKey", this::encryptionKey),
				new Route("PUT", CLOUD + "/save/backupfile/user/([^/]+)", (r, m) -> saveFile("backupFile", r, m)),
				new Route("PUT", CLOUD + "/save/syncfile/user/([^/]+)", (r, m) -> saveFile("syncFile", r, m)),
				new Route("POST", CLOUD + "/sync/portal/blukrypt/upload", this::syncUpload),
				new Route("POST", CLOUD + "/userStorage/limitReached/([^/]+)", this::storageLimit),
				new Route("POST", CLOUD + "/externalbackup/([^/]+)/delete", this::deleteBackup),
				new Route("GET", "/paracloud/load/all/cloudNames", this::cloudNames));
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port) over the given database. */
	public static ParacloudStub start(int port, String mongoUri, String database) throws InterruptedException {
		ParacloudStub stub = new ParacloudStub(MongoClients.create(mongoUri), database);
		try {
			stub.bind(port);
		} catch (RuntimeException | InterruptedException e) {
			// Netty throws a failed bind (java.net.BindException) unchecked.
			stub.client.close();
			throw e;
		}
		return stub;
	}

	@Override
	public void close() {
		super.close();
		client.close();
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final BiFunction<FullHttpRequest, Matcher, Answer> handler;

		Route(String method, String path, BiFunction<FullHttpRequest, Matcher, Answer> handler) {
			this.method = method;
			this.path = Pattern.compile(path + "/?");
			this.handler = handler;
		}
	}

	@Override
	protected Answer answer(FullHttpRequest request, String path, Map<String, List<String>> query) {
		boolean pathKnown = false;
		for (Route route : routes) {
			Matcher matcher = route.path.matcher(path);
			if (matcher.matches()) {
				if (route.method.equals(request.method().name())) {
					return route.handler.apply(request, matcher);
				}
				pathKnown = true;
			}
		}
		return Answer.empty(pathKnown ? HttpResponseStatus.METHOD_NOT_ALLOWED : HttpResponseStatus.NOT_FOUND);
	}

	/** The main server answers a request it cannot read with an empty 400. */
	@Override
	protected Answer badRequest(String message) {
		return Answer.empty(HttpResponseStatus.BAD_REQUEST);
	}

	private static Answer ok() {
		return Answer.empty(HttpResponseStatus.OK);
	}

	private Answer pciToken(FullHttpRequest request, Matcher path) {
		return Answer.json(Json.object(data.pciToken(request.headers().get("userName"))));
	}

	private Answer encryptionKey(FullHttpRequest request, Matcher path) {
		String saltKey = data.saltKey("backup");
		return saltKey == null ? ok() : ok().header("saltKey", saltKey);
	}

	private Answer saveFile(String collection, FullHttpRequest request, Matcher path) {
		data.saveFile(collection, path.group(2), request.content().toString(StandardCharsets.UTF_8));
		return ok();
	}

	private Answer syncUpload(FullHttpRequest request, Matcher path) {
		Map<String, String> form = form(request);
		ObjectId[] ids = data.recordRevision(form.get("file-name"), form.get("userName"));
		return ok()
				.header("syncRevisionId", ids[0].toHexString() + "-" + ids[1].toHexString())
				.header("isFileUnderMiniCloud", false);
	}

	private Answer storageLimit(FullHttpRequest request, Matcher path) {
		String size = form(request).get("file-size");
		long bytes = size == null || size.isBlank() ? 0 : Long.parseLong(size.trim());
		return ok().header("isUserStorageLimitReached", data.storageLimitReached(path.group(2), bytes));
	}

	private Answer deleteBackup(FullHttpRequest request, Matcher path) {
		Map<String, String> form = form(request);
		return ok().header("isFileDeleted", data.deleteBackupFile(path.group(2), form.get("backupId")));
	}

	private Answer cloudNames(FullHttpRequest request, Matcher path) {
		return Answer.json(Json.array(data.cloudNames()));
	}

	/** The fields of a multipart or url-encoded form; the first of repeated fields wins. */
	private static Map<String, String> form(FullHttpRequest request) {
		Map<String, String> fields = new HashMap<>();
		HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request,
				StandardCharsets.UTF_8);
		try {
			for (InterfaceHttpData item : decoder.getBodyHttpDatas()) {
				if (item instanceof Attribute) {
					fields.putIfAbsent(item.getName(), ((Attribute) item).getValue());
				}
			}
		} catch (java.io.IOException | HttpPostRequestDecoder.ErrorDataDecoderException e) {
			throw new IllegalArgumentException("unreadable form: " + e.getMessage(), e);
		} finally {
			decoder.destroy();
		}
		return fields;
	}
}
