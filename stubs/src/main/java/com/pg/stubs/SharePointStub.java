/*
 * Stands in for SharePoint / OneDrive for Business: the REST calls the gateway's Office365DaoImpl,
 * Office365UploadServiceImpl and Office365DownloadServiceImpl make, on http://127.0.0.1:<port>.
 * Everything before "/_api/" in a URL is the site (e.g. /sites/pg); a server-relative path without a
 * leading "/" lies in that site. Files are kept on disk under <base folder>/<site>/<path>:
 *   GET  <site>/_api/web/GetFolderByServerRelativeUrl('<path>')            the folder, 404 when missing
 *   GET  <site>/_api/web/GetFolderByServerRelativeUrl('<path>')/ItemCount  {"d":{"ItemCount":n}}, 0 when missing
 *   POST <site>/_api/web/GetFolderByServerRelativeUrl('<path>')/Files/add(overwrite=true,url='<name>')
 *        the body becomes the file; 404 when the folder is missing
 *   GET  <site>/_api/web/GetFileByServerRelativeUrl('<path>')/$value        the file's bytes
 *   POST <site>/_api/web/folders  {"ServerRelativeUrl":"<path>"}            creates the folder and its parents
 *   POST /oauth2/token  the plain token service (HttpServerBase.Tokens); every other call needs one of
 *        its access tokens, otherwise 401.
 * Names in REST paths are matched without regard to case, as SharePoint does.
 */
package com.pg.stubs;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.bson.Document;

public final class SharePointStub extends HttpServerBase {

	private static final Pattern BY_PATH = Pattern.compile(
			"web/(GetFolderByServerRelativeUrl|GetFileByServerRelativeUrl)\\('((?:[^']|'')*)'\\)(/.*)?",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ADD_FILE = Pattern.compile("/Files/add\\((.*)\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern ARGUMENT = Pattern.compile("(\\w+)=('(?:[^']|'')*'|[^,]*)");

	private final Path base;

	private SharePointStub(Path base) {
		this.base = base;
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free port), keeping files under baseFolder. */
	public static SharePointStub start(int port, String baseFolder) throws Exception {
		SharePointStub stub = new SharePointStub(Folders.create(baseFolder));
		stub.bind(port);
		return stub;
	}

	@Override
	protected Answer answer(FullHttpRequest request, String path, Map<String, List<String>> query) throws IOException {
		boolean post = HttpMethod.POST.equals(request.method());
		if (path.equals("/oauth2/token")) {
			return post ? tokens.refresh(request) : error(HttpResponseStatus.METHOD_NOT_ALLOWED, "Use POST.");
		}
		int api = path.indexOf("/_api/");
		if (api < 0) {
			return error(HttpResponseStatus.NOT_FOUND, "Not found.");
		}
		if (!tokens.accepts(request)) {
			return Answer.json(HttpResponseStatus.UNAUTHORIZED,
					new Document("error_description", "Invalid JWT token. The token is expired."));
		}
		String site = path.substring(0, api);
		String call = path.substring(api + "/_api/".length());
		if (call.equalsIgnoreCase("web/folders") && post) {
			String folder = Document.parse(request.content().toString(StandardCharsets.UTF_8))
					.getString("ServerRelativeUrl");
			if (folder == null || folder.isBlank()) {
				throw new IllegalArgumentException("ServerRelativeUrl is missing");
			}
			Path created = resolve(site, folder);
			if (Files.exists(created) && !Files.isDirectory(created)) {
				return error(HttpResponseStatus.BAD_REQUEST, "A file with the name " + relative(created) + " already exists.");
			}
			return Answer.json(HttpResponseStatus.CREATED, folderJson(Files.createDirectories(created)));
		}
		Matcher matcher = BY_PATH.matcher(call);
		if (!matcher.matches()) {
			return error(HttpResponseStatus.NOT_FOUND, "Not found.");
		}
		Path target = resolve(site, matcher.group(2).replace("''", "'"));
		String rest = matcher.group(3) == null ? "" : matcher.group(3);
		boolean folderCall = matcher.group(1).equalsIgnoreCase("GetFolderByServerRelativeUrl");
		if (folderCall && rest.isEmpty() && !post) {
			return Files.isDirectory(target) ? Answer.json(HttpResponseStatus.OK, folderJson(target)) : notFound();
		}
		if (folderCall && rest.equalsIgnoreCase("/ItemCount") && !post) {
			return Answer.json(HttpResponseStatus.OK, new Document("d", new Document("ItemCount", count(target))));
		}
		Matcher add = ADD_FILE.matcher(rest);
		if (folderCall && add.matches() && post) {
			return addFile(target, add.group(1), request);
		}
		if (!folderCall && rest.equals("/$value") && !post) {
			return Files.isRegularFile(target) ? Answer.bytes(Files.readAllBytes(target)) : notFound();
		}
		return error(HttpResponseStatus.BAD_REQUEST, "The request is not one this server answers.");
	}

	/** Files/add(overwrite=..,url='<name>'): writes the request body as the file <name> in the folder. */
	private Answer addFile(Path folder, String arguments, FullHttpRequest request) throws IOException {
		String name = null;
		boolean overwrite = false;
		Matcher argument = ARGUMENT.matcher(arguments);
		while (argument.find()) {
			String value = argument.group(2).trim();
			if (value.startsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			if (argument.group(1).equalsIgnoreCase("url")) {
				name = value;
			} else if (argument.group(1).equalsIgnoreCase("overwrite")) {
				overwrite = Boolean.parseBoolean(value);
			}
		}
		if (name == null || name.isEmpty() || name.contains("/") || name.equals("..") || name.equals(".")) {
			throw new IllegalArgumentException("Files/add needs url='<file name>'");
		}
		if (!Files.isDirectory(folder)) {
			return notFound();
		}
		Path file = folder.resolve(name);
		if (Files.exists(file) && !overwrite) {
			return error(HttpResponseStatus.BAD_REQUEST, "A file with the name " + relative(file) + " already exists.");
		}
		Files.write(file, body(request));
		return Answer.json(HttpResponseStatus.OK, new Document("d", new Document("Name", name)
				.append("ServerRelativeUrl", relative(file)).append("Length", String.valueOf(Files.size(file)))
				.append("Exists", true)));
	}

	/** A server-relative path on disk; one without a leading "/" lies in the site. */
	private Path resolve(String site, String serverRelative) {
		String absolute = serverRelative.startsWith("/") ? serverRelative : site + "/" + serverRelative;
		Path path = base.resolve(absolute.replaceFirst("^/+", "")).normalize();
		if (!path.startsWith(base)) {
			throw new IllegalArgumentException("path outside the server: " + serverRelative);
		}
		return path;
	}

	private String relative(Path path) {
		StringJoiner relative = new StringJoiner("/", "/", "");
		base.relativize(path).forEach(name -> relative.add(name.toString()));
		return relative.toString();
	}

	private Document folderJson(Path folder) throws IOException {
		return new Document("d", new Document("Name", folder.getFileName() == null ? "" : folder.getFileName().toString())
				.append("ServerRelativeUrl", relative(folder)).append("ItemCount", count(folder)).append("Exists", true));
	}

	private static int count(Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			return 0;
		}
		try (Stream<Path> entries = Files.list(folder)) {
			return (int) entries.count();
		}
	}

	private static Answer notFound() {
		return error(HttpResponseStatus.NOT_FOUND, "File Not Found.");
	}

	@Override
	protected Answer badRequest(String message) {
		return error(HttpResponseStatus.BAD_REQUEST, message);
	}

	/** An error in SharePoint's JSON shape. */
	private static Answer error(HttpResponseStatus status, String message) {
		return Answer.json(status, new Document("error", new Document("code", status.code() == 404
				? "-2147024894, System.IO.FileNotFoundException" : "-1, Microsoft.SharePoint.Client.InvalidClientQueryException")
				.append("message", new Document("lang", "en-US").append("value", message))));
	}
}
