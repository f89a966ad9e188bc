/*
 * Answers the app's Drive v2 calls over loopback from in-memory maps. handle routes each request,
 * list pages the stored files, and upload runs the two-step resumable upload that creates or
 * replaces a file. Unlike the Drive service, it checks no authorization, and its page tokens are
 * plain offsets rather than opaque strings.
 */
package com.synorex.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Stand-in for Google Drive: a loopback HTTP server speaking the part of the Drive v2 REST API the app uses, with files kept in memory. */
public class DriveServer
{
	private static final Pattern ROUTE = Pattern.compile("/(upload/)?drive/v2/files(?:/([^/]+))?");
	/**
	 * Only a single 'id' in parents query is understood, and any other query gets 400, whereas
	 * Drive accepts a full query language.
	 */
	private static final Pattern PARENT_QUERY = Pattern.compile("\\s*'([^']*)'\\s+in\\s+parents\\s*");
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)");
	private static final String[] EDITABLE = { "title", "originalFilename", "description", "mimeType", "parents" };

	/** A stored file (editable metadata and bytes), or a resumable upload session (metadata, content type and bytes received so far). */
	private static class Entry
	{
		String ContentType;
		JsonObject Meta = new JsonObject();
		ByteArrayOutputStream Data = new ByteArrayOutputStream();
	}

	private final HttpServer mServer;
	private final int mPageSize;
	private final Map<String, Entry> mFiles = new LinkedHashMap<>();
	private final Map<String, Entry> mUploads = new HashMap<>();
	private int mNextFile = 1;
	private int mNextUpload = 1;

	public DriveServer(int pageSize) throws IOException
	{
		mPageSize = pageSize;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange Exchange) throws IOException
	{
		try
		{
			String Method = Exchange.getRequestMethod();
			String Path = Exchange.getRequestURI().getPath();
			Map<String, String> Query = new HashMap<>();
			String RawQuery = Exchange.getRequestURI().getRawQuery();
			for (String Pair : RawQuery == null ? new String[0] : RawQuery.split("&"))
				Query.put(URLDecoder.decode(Pair.replaceFirst("=.*", ""), "UTF-8"), URLDecoder.decode(Pair.replaceFirst("^[^=]*=?", ""), "UTF-8"));
			boolean Gzipped = "gzip".equalsIgnoreCase(Exchange.getRequestHeaders().getFirst("Content-Encoding"));
			byte[] Content = (Gzipped ? new GZIPInputStream(Exchange.getRequestBody()) : Exchange.getRequestBody()).readAllBytes();
			Matcher Route = ROUTE.matcher(Path);
			String FileId = Route.matches() ? Route.group(2) : null;
			// Apart from about, only GET is served on files, so the metadata updates and deletes
			// that Drive v2 supports end in 405 here.
			if (Method.equals("GET") && Path.equals("/drive/v2/about"))
				json(Exchange, 200, "{\"kind\":\"drive#about\",\"name\":\"Test User\",\"rootFolderId\":\"root\"}");
			else if (!Route.matches())
				error(Exchange, 404, "notFound", "Not Found: " + Path);
			else if (Route.group(1) != null)
				upload(Exchange, Method, FileId, Query, Content);
			else if (!Method.equals("GET"))
				error(Exchange, 405, "methodNotAllowed", "Method not allowed: " + Method);
			else if (FileId == null)
				list(Exchange, Query);
			else if (!mFiles.containsKey(FileId))
				error(Exchange, 404, "notFound", "File not found: " + FileId);
			else if ("media".equals(Query.get("alt")))
			{
				Exchange.getResponseHeaders().set("Content-Type", mFiles.get(FileId).Meta.get("mimeType").getAsString());
				send(Exchange, 200, mFiles.get(FileId).Data.toByteArray());
			}
			else
				json(Exchange, 200, describe(FileId).toString());
		}
		catch (RuntimeException E)
		{
			error(Exchange, 400, "badRequest", "Bad request: " + E);
		}
		finally
		{
			Exchange.close();
		}
	}

	private void list(HttpExchange Exchange, Map<String, String> Query) throws IOException
	{
		Matcher Match = PARENT_QUERY.matcher(Query.getOrDefault("q", ""));
		if (Query.containsKey("q") && !Match.matches())
		{
			error(Exchange, 400, "invalid", "Invalid query: " + Query.get("q"));
			return;
		}
		List<String> Ids = new ArrayList<>();
		for (Map.Entry<String, Entry> File : mFiles.entrySet())
			for (JsonElement Parent : File.getValue().Meta.getAsJsonArray("parents"))
				if (!Query.containsKey("q") || Match.group(1).equals(Parent.getAsJsonObject().get("id").getAsString()))
				{
					Ids.add(File.getKey());
					break;
				}
		int Start = Math.min(Ids.size(), Integer.parseInt(Query.getOrDefault("pageToken", "0")));
		// maxResults is capped at the constructor's page size, whereas Drive v2 allows up to 1000.
		int End = Math.min(Ids.size(), Start + Math.max(1, Math.min(mPageSize, Integer.parseInt(Query.getOrDefault("maxResults", "" + mPageSize)))));
		JsonObject Result = new JsonObject();
		Result.addProperty("kind", "drive#fileList");
		JsonArray Items = new JsonArray();
		for (String Id : Ids.subList(Start, End))
			Items.add(describe(Id));
		Result.add("items", Items);
		if (End < Ids.size())
			Result.addProperty("nextPageToken", Integer.toString(End));
		json(Exchange, 200, Result.toString());
	}

	/** Resumable upload: a request without upload_id opens a session, a PUT with it carries the bytes. */
	private void upload(HttpExchange Exchange, String Method, String FileId, Map<String, String> Query, byte[] Content) throws IOException
	{
		// Only resumable uploads are accepted; Drive v2 also takes simple media and multipart
		// uploads.
		if (!"resumable".equals(Query.get("uploadType")))
			error(Exchange, 400, "badRequest", "Only resumable uploads are supported");
		else if (FileId != null && !mFiles.containsKey(FileId))
			error(Exchange, 404, "notFound", "File not found: " + FileId);
		else if (!Query.containsKey("upload_id") && Method.equals(FileId == null ? "POST" : "PUT"))
		{
			Entry Session = new Entry();
			Session.ContentType = Exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
			if (Content.length > 0)
				Session.Meta = new JsonParser().parse(new String(Content, StandardCharsets.UTF_8)).getAsJsonObject();
			String UploadId = "upload" + mNextUpload++;
			mUploads.put(UploadId, Session);
			Exchange.getResponseHeaders().set("Location", url() + "upload/drive/v2/files" + (FileId == null ? "" : "/" + FileId) + "?uploadType=resumable&upload_id=" + UploadId);
			send(Exchange, 200, new byte[0]);
		}
		else if (!Method.equals("PUT") || !mUploads.containsKey(Query.get("upload_id")))
			error(Exchange, 404, "notFound", "No such upload session");
		else
		{
			Entry Session = mUploads.get(Query.get("upload_id"));
			Session.Data.write(Content);
			Matcher Range = CONTENT_RANGE.matcher(Exchange.getRequestHeaders().getFirst("Content-Range") + "");
			if (Range.matches() && !Range.group(1).equals("" + Session.Data.size()))
			{
				// More chunks to come: say how much has arrived so far.
				if (Session.Data.size() > 0)
					Exchange.getResponseHeaders().set("Range", "bytes=0-" + (Session.Data.size() - 1));
				send(Exchange, 308, new byte[0]);
				return;
			}
			mUploads.remove(Query.get("upload_id"));
			Entry File = FileId == null ? new Entry() : mFiles.get(FileId);
			for (String Field : EDITABLE)
				if (Session.Meta.has(Field) && !Session.Meta.get(Field).isJsonNull())
					File.Meta.add(Field, Session.Meta.get(Field));
			if (FileId == null)
			{
				// Drive v2 fills these in on insert.
				FileId = "file" + mNextFile++;
				setDefault(File.Meta, "title", new JsonPrimitive("Untitled"));
				setDefault(File.Meta, "originalFilename", File.Meta.get("title"));
				setDefault(File.Meta, "mimeType", new JsonPrimitive(Session.ContentType != null ? Session.ContentType : "application/octet-stream"));
				setDefault(File.Meta, "parents", new JsonParser().parse("[{\"id\":\"root\"}]"));
				mFiles.put(FileId, File);
			}
			File.Data = Session.Data;
			json(Exchange, 200, describe(FileId).toString());
		}
	}

	private JsonObject describe(String Id)
	{
		Entry File = mFiles.get(Id);
		JsonObject Result = new JsonObject();
		Result.addProperty("kind", "drive#file");
		Result.addProperty("id", Id);
		for (Map.Entry<String, JsonElement> Field : File.Meta.entrySet())
			Result.add(Field.getKey(), Field.getValue());
		Result.addProperty("downloadUrl", url() + "drive/v2/files/" + Id + "?alt=media");
		Result.addProperty("fileSize", Integer.toString(File.Data.size()));
		return Result;
	}

	private static void setDefault(JsonObject Object, String Field, JsonElement Value)
	{
		if (!Object.has(Field) || Object.get(Field).isJsonNull())
			Object.add(Field, Value);
	}

	private static void error(HttpExchange Exchange, int Code, String Reason, String Message) throws IOException
	{
		String Text = new JsonPrimitive(Message).toString();
		json(Exchange, Code, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"" + Reason + "\",\"message\":" + Text + "}],\"code\":" + Code + ",\"message\":" + Text + "}}");
	}

	private static void json(HttpExchange Exchange, int Code, String Json) throws IOException
	{
		Exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(Exchange, Code, Json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange Exchange, int Code, byte[] Body) throws IOException
	{
		Exchange.sendResponseHeaders(Code, Body.length == 0 ? -1 : Body.length);
		Exchange.getResponseBody().write(Body);
	}
}
