/*
 * Stands in for the main server ("paracloud"): an HTTP server on 127.0.0.1 answering the
 * /paracloud/... calls the gateway makes, from and into the shared MongoDB database.
 * Netty serves it because it sends header names as written ("saltKey", "syncRevisionId"), which the
 * gateway matches case-sensitively.
 */
package com.pg.stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bson.types.ObjectId;

public final class ParacloudStub implements AutoCloseable {

	private static final Logger LOG = Logger.getLogger(ParacloudStub.class.getName());

	private static final String CLOUD = "/paracloud/cloud/([^/]+)";

	private final MongoClient client;
	private final EventLoopGroup boss;
	private final EventLoopGroup workers;
	private final Channel channel;

	private ParacloudStub(MongoClient client, EventLoopGroup boss, EventLoopGroup workers, Channel channel) {
		this.client = client;
		this.boss = boss;
		this.workers = workers;
		this.channel = channel;
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port) over the given database. */
	public static ParacloudStub start(int port, String mongoUri, String database) throws InterruptedException {
		MongoClient client = MongoClients.create(mongoUri);
		Routes routes = new Routes(new ParacloudData(client.getDatabase(database)));
		EventLoopGroup boss = new NioEventLoopGroup(1);
		EventLoopGroup workers = new NioEventLoopGroup(4);
		try {
			Channel channel = new ServerBootstrap().group(boss, workers)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(16 << 20), routes);
						}
					})
					.bind("127.0.0.1", port).sync().channel();
			return new ParacloudStub(client, boss, workers, channel);
		} catch (Exception e) {
			// Netty throws a failed bind (java.net.BindException) unchecked.
			shutdown(boss, workers);
			client.close();
			throw e;
		}
	}

	public int port() {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	/** The base URL the gateway appends "/paracloud/..." to, e.g. http://127.0.0.1:8090 */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	@Override
	public void close() {
		channel.close().syncUninterruptibly();
		shutdown(boss, workers);
		client.close();
	}

	private static void shutdown(EventLoopGroup... groups) {
		for (EventLoopGroup group : groups) {
			group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
		}
	}

	/** What a call answers: status, headers, and a JSON body or none. */
	private static final class Reply {
		final HttpResponseStatus status;
		final Map<String, String> headers = new LinkedHashMap<>();
		String json;

		Reply(HttpResponseStatus status) {
			this.status = status;
		}

		static Reply ok() {
			return new Reply(HttpResponseStatus.OK);
		}

		Reply header(String name, Object value) {
			headers.put(name, String.valueOf(value));
			return this;
		}

		Reply json(String body) {
			json = body;
			return this;
		}
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final BiFunction<FullHttpRequest, Matcher, Reply> handler;

		Route(String method, String path, BiFunction<FullHttpRequest, Matcher, Reply> handler) {
			this.method = method;
			this.path = Pattern.compile(path + "/?");
			this.handler = handler;
		}
	}

	@Sharable
	private static final class Routes extends SimpleChannelInboundHandler<FullHttpRequest> {

		private final ParacloudData data;
		private final List<Route> routes;

		Routes(ParacloudData data) {
			this.data = data;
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

		private Reply pciToken(FullHttpRequest request, Matcher path) {
			return Reply.ok().json(Json.object(data.pciToken(request.headers().get("userName"))));
		}

		private Reply encryptionKey(FullHttpRequest request, Matcher path) {
			String saltKey = data.saltKey("backup");
			return saltKey == null ? Reply.ok() : Reply.ok().header("saltKey", saltKey);
		}

		private Reply saveFile(String collection, FullHttpRequest request, Matcher path) {
			data.saveFile(collection, path.group(2), request.content().toString(StandardCharsets.UTF_8));
			return Reply.ok();
		}

		private Reply syncUpload(FullHttpRequest request, Matcher path) {
			Map<String, String> form = form(request);
			ObjectId[] ids = data.recordRevision(form.get("file-name"), form.get("userName"));
			return Reply.ok()
					.header("syncRevisionId", ids[0].toHexString() + "-" + ids[1].toHexString())
					.header("isFileUnderMiniCloud", false);
		}

		private Reply storageLimit(FullHttpRequest request, Matcher path) {
			String size = form(request).get("file-size");
			long bytes = size == null || size.isBlank() ? 0 : Long.parseLong(size.trim());
			return Reply.ok().header("isUserStorageLimitReached", data.storageLimitReached(path.group(2), bytes));
		}

		private Reply deleteBackup(FullHttpRequest request, Matcher path) {
			Map<String, String> form = form(request);
			return Reply.ok().header("isFileDeleted", data.deleteBackupFile(path.group(2), form.get("backupId")));
		}

		private Reply cloudNames(FullHttpRequest request, Matcher path) {
			return Reply.ok().json(Json.array(data.cloudNames()));
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
			Reply reply;
			try {
				reply = route(request);
			} catch (IllegalArgumentException e) {
				LOG.log(Level.WARNING, request.method() + " " + request.uri() + ": " + e.getMessage());
				reply = new Reply(HttpResponseStatus.BAD_REQUEST);
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, request.method() + " " + request.uri(), e);
				reply = new Reply(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}
			send(ctx, request, reply);
		}

		private Reply route(FullHttpRequest request) {
			String path = new QueryStringDecoder(request.uri()).path();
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
			return new Reply(pathKnown ? HttpResponseStatus.METHOD_NOT_ALLOWED : HttpResponseStatus.NOT_FOUND);
		}

		private static void send(ChannelHandlerContext ctx, FullHttpRequest request, Reply reply) {
			byte[] body = reply.json == null ? new byte[0] : reply.json.getBytes(StandardCharsets.UTF_8);
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, reply.status,
					Unpooled.wrappedBuffer(body));
			reply.headers.forEach(response.headers()::set);
			if (reply.json != null) {
				response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json;charset=UTF-8");
			}
			HttpUtil.setContentLength(response, body.length);
			boolean keepAlive = HttpUtil.isKeepAlive(request);
			if (keepAlive) {
				response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
			}
			var written = ctx.writeAndFlush(response);
			if (!keepAlive) {
				written.addListener(ChannelFutureListener.CLOSE);
			}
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

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			LOG.log(Level.FINE, "connection error", cause);
			ctx.close();
		}
	}
}
