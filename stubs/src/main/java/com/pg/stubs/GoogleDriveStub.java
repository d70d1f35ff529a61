/*
 * Stands in for Google Drive: the Drive v3 REST calls the gateway's GoogleDriveUtil makes, on
 * http://127.0.0.1:<port>, over a folder on disk whose directories are the drive's folders. A file's
 * id is the URL-safe Base64 of its path under that folder ("root" for the folder itself), so no other
 * state is kept and files put there by hand are seen too.
 *   GET  /drive/v3/files?q=..&fields=..&pageSize=..&pageToken=..   list; q is a conjunction ("and") of
 *        name = '..', name != '..', mimeType = '..', mimeType != '..', '<id>' in parents, trashed = true|false
 *   POST /drive/v3/files  {"name","mimeType","parents"}          create a folder (or an empty file)
 *   GET  /drive/v3/files/<id>[?alt=media]                         metadata, or the bytes
 *   POST /upload/drive/v3/files?uploadType=multipart              multipart/related: JSON metadata, then bytes
 *   POST /token  the plain token service (HttpServerBase.Tokens); every other call needs one of its
 *        access tokens, otherwise 401.
 * Unlike Drive, a folder cannot hold two items of one name: creating an existing folder gives the
 * existing one back, and uploading an existing file name replaces the file.
 */
package com.pg.stubs;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.bson.Document;

public final class GoogleDriveStub extends HttpServerBase {

	static final String FOLDER = "application/vnd.google-apps.folder";
	private static final List<String> DEFAULT_FIELDS = List.of("kind", "id", "name", "mimeType");
	/** One term of a query, '<value>' in parents or <field> <op> <value>, and the "and" after it. */
	private static final Pattern TERM = Pattern.compile("\\G\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents"
			+ "|(\\w+)\\s*(!=|=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*(and\\s+|$)");

	private final Path base;

	private GoogleDriveStub(Path base) {
		this.base = base;
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port), keeping the drive in baseFolder. */
	public static GoogleDriveStub start(int port, String baseFolder) throws Exception {
		GoogleDriveStub stub = new GoogleDriveStub(Folders.create(baseFolder));
		stub.bind(port);
		return stub;
	}

	@Override
	protected Answer answer(FullHttpRequest request, String path, Map<String, List<String>> query) throws IOException {
		boolean post = HttpMethod.POST.equals(request.method());
		boolean get = HttpMethod.GET.equals(request.method());
		if (path.equals("/token") && post) {
			return tokens.refresh(request);
		}
		if (!tokens.accepts(request)) {
			return error(HttpResponseStatus.UNAUTHORIZED, "Request had invalid authentication credentials.");
		}
		String fields = first(query, "fields");
		if (path.equals("/drive/v3/files") && get) {
			return list(first(query, "q"), fields, first(query, "pageSize"), first(query, "pageToken"));
		}
		if (path.equals("/drive/v3/files") && post) {
			Document metadata = Document.parse(request.content().toString(StandardCharsets.UTF_8));
			return create(metadata, null, fields);
		}
		if (path.equals("/upload/drive/v3/files") && post) {
			if (!"multipart".equals(first(query, "uploadType"))) {
				throw new IllegalArgumentException("uploadType=multipart is the only upload this server takes");
			}
			List<byte[][]> parts = parts(request);
			if (parts.size() != 2) {
				throw new IllegalArgumentException("a multipart upload has a metadata part and a media part");
			}
			return create(Document.parse(new String(parts.get(0)[1], StandardCharsets.UTF_8)), parts.get(1)[1], fields);
		}
		if (path.startsWith("/drive/v3/files/") && get) {
			Path file = file(path.substring("/drive/v3/files/".length()));
			if (file == null) {
				return notFound(path.substring("/drive/v3/files/".length()));
			}
			if (!"media".equals(first(query, "alt"))) {
				return Answer.json(HttpResponseStatus.OK, select(file, fields == null ? DEFAULT_FIELDS : split(fields)));
			}
			return Files.isDirectory(file) ? error(HttpResponseStatus.FORBIDDEN, "Only files with binary content can be downloaded.")
					: Answer.bytes(Files.readAllBytes(file));
		}
		return error(HttpResponseStatus.NOT_FOUND, "Not Found");
	}

	/** Files matching q, sorted by path, a page at a time; the page token is the offset of the page. */
	private Answer list(String q, String fields, String pageSize, String pageToken) throws IOException {
		List<Predicate<Path>> conditions = new ArrayList<>();
		Path parent = null;
		boolean none = false;
		Matcher term = TERM.matcher(q == null ? "" : q.trim());
		int parsed = 0;
		while (parsed < term.regionEnd() && term.find()) {
			parsed = term.end();
			if (term.group(1) != null) {
				Path folder = file(unescape(term.group(1)));
				none |= folder == null || !Files.isDirectory(folder) || parent != null && !parent.equals(folder);
				parent = folder;
				continue;
			}
			String field = term.group(2);
			boolean equal = term.group(3).equals("=");
			String value = term.group(4) == null ? null : unescape(term.group(4));
			if (field.equals("trashed") && term.group(5) != null) {
				boolean trashed = Boolean.parseBoolean(term.group(5));
				conditions.add(p -> !trashed == equal);
			} else if ((field.equals("name") || field.equals("mimeType")) && value != null) {
				conditions.add(p -> (field.equals("name") ? p.getFileName().toString() : mimeType(p)).equals(value) == equal);
			} else {
				throw new IllegalArgumentException("Invalid Value: q");
			}
		}
		if (parsed < term.regionEnd()) {
			throw new IllegalArgumentException("Invalid Value: q");
		}
		List<Path> found = List.of();
		if (!none) {
			try (Stream<Path> paths = parent == null ? Files.walk(base).skip(1) : Files.list(parent)) {
				found = paths.filter(p -> conditions.stream().allMatch(c -> c.test(p)))
						.sorted(Comparator.comparing(Path::toString)).collect(Collectors.toList());
			}
		}
		int size = pageSize == null ? 100 : Math.min(1000, Integer.parseInt(pageSize));
		int from = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
		if (size < 1 || from < 0) {
			throw new IllegalArgumentException("Invalid Value: pageSize or pageToken");
		}
		List<String> wanted = fields == null ? List.of("kind", "nextPageToken", "files") : split(fields);
		List<String> fileFields = fields == null ? DEFAULT_FIELDS : fileFields(fields);
		Document answer = new Document();
		if (wanted.contains("kind")) {
			answer.append("kind", "drive#fileList");
		}
		if (wanted.contains("nextPageToken") && from + size < found.size()) {
			answer.append("nextPageToken", String.valueOf(from + size));
		}
		List<Document> files = new ArrayList<>();
		for (Path file : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
			files.add(select(file, fileFields));
		}
		if (wanted.contains("files")) {
			answer.append("files", files);
		}
		return Answer.json(HttpResponseStatus.OK, answer);
	}

	/** A new folder, or a file holding content (empty when content is null), in the first parent. */
	private Answer create(Document metadata, byte[] content, String fields) throws IOException {
		String name = metadata.getString("name");
		List<?> parents = metadata.getList("parents", Object.class);
		String parentId = parents == null || parents.isEmpty() ? "root" : String.valueOf(parents.get(0));
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\0") || name.equals(".") || name.equals("..")) {
			throw new IllegalArgumentException("Invalid Value: name");
		}
		Path parent = file(parentId);
		if (parent == null || !Files.isDirectory(parent)) {
			return notFound(parentId);
		}
		Path target = parent.resolve(name);
		if (FOLDER.equals(metadata.getString("mimeType")) && content == null) {
			if (Files.isRegularFile(target)) {
				return error(HttpResponseStatus.CONFLICT, "A file named " + name + " is already in the folder.");
			}
			Files.createDirectories(target);
		} else {
			if (Files.isDirectory(target)) {
				return error(HttpResponseStatus.CONFLICT, "A folder named " + name + " is already in the folder.");
			}
			Files.write(target, content == null ? new byte[0] : content);
		}
		return Answer.json(HttpResponseStatus.OK, select(target, fields == null ? DEFAULT_FIELDS : split(fields)));
	}

	/** The parts of a multipart/related body, each as {headers, content}. */
	private static List<byte[][]> parts(FullHttpRequest request) {
		String type = String.valueOf(request.headers().get(HttpHeaderNames.CONTENT_TYPE));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!type.toLowerCase().startsWith("multipart/related") || !boundary.find()) {
			throw new IllegalArgumentException("a multipart/related body with a boundary is expected");
		}
		byte[] body = body(request);
		byte[] dashes = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] newLine = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<byte[][]> parts = new ArrayList<>();
		int at = indexOf(body, dashes, 0);
		while (at >= 0) {
			int start = at + dashes.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return parts;
			}
			int lineEnd = indexOf(body, newLine, start);
			int end = lineEnd < 0 ? -1 : indexOf(body, delimiter, lineEnd + 2);
			if (end < 0) {
				break;
			}
			start = lineEnd + 2;
			int headersEnd = body[start] == '\r' ? start : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > end) {
				break;
			}
			int contentStart = headersEnd + (headersEnd == start ? 2 : 4);
			parts.add(new byte[][] {Arrays.copyOfRange(body, start, headersEnd), Arrays.copyOfRange(body, contentStart, end)});
			at = end + 2;
		}
		throw new IllegalArgumentException("the multipart body is not complete");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The path an id names, or null when it names nothing inside the drive. */
	private Path file(String id) {
		if ("root".equals(id)) {
			return base;
		}
		try {
			Path path = base.resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8)).normalize();
			return path.startsWith(base) && !path.equals(base) && Files.exists(path) ? path : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private String id(Path path) {
		StringJoiner relative = new StringJoiner("/");
		base.relativize(path).forEach(name -> relative.add(name.toString()));
		return relative.length() == 0 ? "root"
				: Base64.getUrlEncoder().withoutPadding().encodeToString(relative.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String mimeType(Path path) {
		return Files.isDirectory(path) ? FOLDER : "application/octet-stream";
	}

	/** The file resource with the given fields ("*" for all). */
	private Document select(Path path, List<String> fields) throws IOException {
		Document all = new Document("kind", "drive#file").append("id", id(path))
				.append("name", path.equals(base) ? "My Drive" : path.getFileName().toString())
				.append("mimeType", mimeType(path)).append("trashed", false);
		if (!path.equals(base)) {
			all.append("parents", List.of(id(path.getParent())));
		}
		if (Files.isRegularFile(path)) {
			all.append("size", String.valueOf(Files.size(path)));
		}
		Document chosen = new Document();
		all.forEach((name, value) -> {
			if (fields.contains("*") || fields.contains(name)) {
				chosen.append(name, value);
			}
		});
		return chosen;
	}

	/** The top-level names of a fields selector, "files(id,name)" counting as "files". */
	private static List<String> split(String fields) {
		return Arrays.stream(fields.replaceAll("\\([^)]*\\)", "").split(",")).map(String::trim).collect(Collectors.toList());
	}

	/** The file fields a list selector asks for: those in files(..), all defaults for a bare "files". */
	private static List<String> fileFields(String fields) {
		Matcher files = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
		return files.find() ? split(files.group(1)) : split(fields).contains("files") ? DEFAULT_FIELDS : List.of();
	}

	private static String unescape(String literal) {
		return literal.replaceAll("\\\\(.)", "$1");
	}

	private static Answer notFound(String id) {
		return error(HttpResponseStatus.NOT_FOUND, "File not found: " + id + ".");
	}

	@Override
	protected Answer badRequest(String message) {
		return error(HttpResponseStatus.BAD_REQUEST, message);
	}

	/** An error in Google's JSON shape. */
	private static Answer error(HttpResponseStatus status, String message) {
		return Answer.json(status, new Document("error", new Document("code", status.code()).append("message", message)
				.append("errors", List.of(new Document("domain", "global").append("reason", status.reasonPhrase())
						.append("message", message)))));
	}
}
