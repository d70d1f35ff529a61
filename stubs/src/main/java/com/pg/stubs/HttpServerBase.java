/*
 * The HTTP side shared by the stand-ins of the main server, SharePoint / OneDrive for Business and
 * Google Drive: a Netty server on 127.0.0.1 that hands each whole request to one handler and sends back
 * its Answer, and the plain token service of the two storage stand-ins (see Tokens).
 */
package com.pg.stubs;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bson.Document;

abstract class HttpServerBase implements AutoCloseable {

	private static final Logger LOG = Logger.getLogger(HttpServerBase.class.getName());

	/** Largest request body accepted (an uploaded file is held in memory while it is written). */
	private static final int MAX_BODY = 1 << 30;

	/** The bearer tokens this server issued; see Tokens. */
	protected final Tokens tokens = new Tokens();

	private EventLoopGroup boss;
	private EventLoopGroup workers;
	private Channel channel;

	/** What a request is answered with: status, headers, and a body (empty for none). */
	static final class Answer {
		final HttpResponseStatus status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Answer(HttpResponseStatus status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer empty(HttpResponseStatus status) {
			return new Answer(status, null, new byte[0]);
		}

		static Answer json(HttpResponseStatus status, Document json) {
			return new Answer(status, "application/json; charset=UTF-8", json.toJson().getBytes(StandardCharsets.UTF_8));
		}

		/** A 200 answer of JSON text. */
		static Answer json(String json) {
			return new Answer(HttpResponseStatus.OK, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		}

		Answer header(String name, Object value) {
			headers.put(name, String.valueOf(value));
			return this;
		}

		static Answer bytes(byte[] body) {
			return new Answer(HttpResponseStatus.OK, "application/octet-stream", body);
		}
	}

	/** Answers one request. An IllegalArgumentException is answered 400, any other exception 500. */
	protected abstract Answer answer(FullHttpRequest request, String path, Map<String, List<String>> query)
			throws Exception;

	/** The answer to a request this server cannot take, in the shape of the server stood in for. */
	protected Answer badRequest(String message) {
		return Answer.json(HttpResponseStatus.BAD_REQUEST, new Document("error", message));
	}

	/** Binds on 127.0.0.1 (port 0 picks a free port). */
	protected final void bind(int port) throws InterruptedException {
		boss = new NioEventLoopGroup(1);
		workers = new NioEventLoopGroup(4);
		Handler handler = new Handler();
		try {
			channel = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_BODY), handler);
						}
					})
					.bind("127.0.0.1", port).sync().channel();
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public int port() {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** How many token refreshes this server has answered. */
	public int refreshCount() {
		return tokens.refreshes.get();
	}

	@Override
	public void close() {
		if (channel != null) {
			channel.close().syncUninterruptibly();
		}
		for (EventLoopGroup group : new EventLoopGroup[] {boss, workers}) {
			if (group != null) {
				group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
			}
		}
	}

	/** The value of a url-encoded form field, or null. */
	static String formField(FullHttpRequest request, String name) {
		List<String> values = new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false)
				.parameters().get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	static String first(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	static byte[] body(FullHttpRequest request) {
		return ByteBufUtil.getBytes(request.content());
	}

	@Sharable
	private final class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
			Answer answer;
			try {
				QueryStringDecoder uri = new QueryStringDecoder(request.uri());
				answer = answer(request, uri.path(), uri.parameters());
			} catch (IllegalArgumentException e) {
				LOG.log(Level.WARNING, request.method() + " " + request.uri() + ": " + e.getMessage());
				answer = badRequest(e.getMessage());
			} catch (Exception e) {
				LOG.log(Level.WARNING, request.method() + " " + request.uri(), e);
				answer = Answer.empty(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			}
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, answer.status,
					Unpooled.wrappedBuffer(answer.body));
			answer.headers.forEach(response.headers()::set);
			if (answer.contentType != null) {
				response.headers().set(HttpHeaderNames.CONTENT_TYPE, answer.contentType);
			}
			if (answer.status.code() == 401) {
				response.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, "Bearer");
			}
			HttpUtil.setContentLength(response, answer.body.length);
			boolean keepAlive = HttpUtil.isKeepAlive(request);
			if (keepAlive) {
				response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
			}
			var written = ctx.writeAndFlush(response);
			if (!keepAlive) {
				written.addListener(ChannelFutureListener.CLOSE);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			LOG.log(Level.FINE, "connection error", cause);
			ctx.close();
		}
	}

	/**
	 * The plain token service (a sign-in service is not rebuilt): a refresh_token grant with any
	 * refresh token gets a new random access token and refresh token. Storage calls are accepted only
	 * with a bearer access token issued here within the last hour, so any other token, a seeded one
	 * included, counts as expired.
	 */
	static final class Tokens {

		static final Duration LIFETIME = Duration.ofHours(1);

		private final SecureRandom random = new SecureRandom();
		private final Map<String, Instant> issued = new ConcurrentHashMap<>();
		final AtomicInteger refreshes = new AtomicInteger();

		/** Answers a token request: 200 with new tokens, or 400 with an OAuth error. */
		Answer refresh(FullHttpRequest request) {
			String grant = formField(request, "grant_type");
			String refreshToken = formField(request, "refresh_token");
			if (!"refresh_token".equals(grant) || refreshToken == null || refreshToken.isEmpty()) {
				return Answer.json(HttpResponseStatus.BAD_REQUEST, new Document("error",
						"refresh_token".equals(grant) ? "invalid_request" : "unsupported_grant_type")
						.append("error_description", "a refresh_token grant with a refresh_token is expected"));
			}
			Instant now = Instant.now();
			issued.values().removeIf(at -> at.plus(LIFETIME).isBefore(now));
			String accessToken = newToken();
			issued.put(accessToken, now);
			refreshes.incrementAndGet();
			return Answer.json(HttpResponseStatus.OK, new Document("token_type", "Bearer")
					.append("expires_in", (int) LIFETIME.getSeconds() - 1).append("access_token", accessToken)
					.append("refresh_token", newToken()));
		}

		/** Whether the request carries a bearer access token issued here within the last hour. */
		boolean accepts(FullHttpRequest request) {
			String authorization = request.headers().get(HttpHeaderNames.AUTHORIZATION);
			if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
				return false;
			}
			Instant at = issued.get(authorization.substring(7).trim());
			return at != null && at.plus(LIFETIME).isAfter(Instant.now());
		}

		private String newToken() {
			byte[] bytes = new byte[24];
			random.nextBytes(bytes);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		}
	}
}
