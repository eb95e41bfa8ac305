/*
 * Stand-in for the biometric platform server that the app talks to, which can't be had here.
 * It is a sign-in stand-in too: userLogin does not check the password.
 *
 * POST /ws/services/MainServlet  JSON calls: userLogin, ifCanIdentify, backendRecognize,
 *                                completeIdentify, getIdentifyList
 * POST /mhso/serverServlet       form upload (dataImage, sfzhm, card) of a person's picture
 *
 * Scores are a pixel similarity (0..1) of the pictures scaled to 16x16 grey; an identification
 * passes when its batch's average score is at least PASS_MARK.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="[-port 8080] <ID card number>=<picture file> ..."
 */
package platform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Serves both endpoints from one HttpServer on localhost, sharing in-memory maps of people,
 * sessions, pending batch scores and records. Each JSON call but userLogin looks up the ID card
 * through the sessionId that userLogin handed out, and fails with respCode 1 when that lookup
 * misses. An identification runs ifCanIdentify for a new batch number, then backendRecognize,
 * which scores the sent pictures against the person's stored one and keeps the batch's average,
 * then completeIdentify, which takes that average out once and records 1 or 0 with the live
 * result. getIdentifyList returns the records newest first, paged by pageNo from 1 and pageSize;
 * an upload adds or replaces a person's picture, keeping the first sysNo given to that ID card.
 */
public class PlatformServer {
	public static final float PASS_MARK = 0.8f;

	private final HttpServer server;
	private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
	private final Map<String, Integer> sysNos = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<Integer, Float> batchScores = new ConcurrentHashMap<>();
	private final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
	private int lastBatchId = 0;

	public PlatformServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ws/services/MainServlet", this::call);
		server.createContext("/mhso/serverServlet", this::upload);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		Map<String, byte[]> people = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-port")) {
				port = Integer.parseInt(args[++i]);
			} else {
				String[] person = args[i].split("=", 2);
				people.put(person[0], Files.readAllBytes(Paths.get(person[1])));
			}
		}
		PlatformServer platform = new PlatformServer(port);
		people.forEach(platform::addPerson);
		System.out.println("platform on localhost:" + platform.port() + ", knows " + people.keySet());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addPerson(String idCard, byte[] picture) {
		pictures.put(idCard, picture);
		sysNos.putIfAbsent(idCard, sysNos.size() + 1);
	}

	/** the person's identifications, in the order they were recorded */
	public List<JSONObject> records(String idCard) {
		return records.getOrDefault(idCard, new ArrayList<>());
	}

	private void call(HttpExchange ex) throws IOException {
		JSONObject in = JSONObject.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String fnId = in.getString("fnId");
		JSONObject data = in.getJSONObject("data");
		String idCard = sessions.get(String.valueOf(in.getJSONObject("head").getString("sessionId")));
		JSONObject respData = new JSONObject();
		String error = null;
		if (fnId.equals("userLogin")) {
			String card = data.getString("idCard");
			if (card == null || !pictures.containsKey(card)) {
				error = "用户不存在";
			} else {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, card);
				respData.put("sessionId", sessionId);
				respData.put("sysNo", sysNos.get(card));
			}
		} else if (idCard == null) {
			error = "会话无效，请重新登录";
		} else if (fnId.equals("ifCanIdentify")) {
			respData.put("batchId", ++lastBatchId);
		} else if (fnId.equals("backendRecognize")) {
			JSONArray pics = data.getJSONArray("compareData").getJSONObject(0).getJSONArray("pics");
			float sum = 0, max = 0, min = 1;
			for (int i = 0; i < pics.size(); i++) {
				float score = similarity(Base64.getMimeDecoder().decode(pics.getString(i)), pictures.get(idCard));
				sum += score;
				max = Math.max(max, score);
				min = Math.min(min, score);
			}
			if (pics.isEmpty() || min < 0) {
				error = "图片无法识别";
			} else {
				batchScores.put(data.getInteger("batchId"), sum / pics.size());
				JSONObject score = new JSONObject();
				score.put("avgScore", sum / pics.size());
				score.put("maxScore", max);
				score.put("minScore", min);
				respData.put("score", score);
			}
		} else if (fnId.equals("completeIdentify")) {
			Float score = batchScores.remove(data.getInteger("batchId"));
			if (score == null) {
				error = "批次无比对结果";
			} else {
				JSONObject record = new JSONObject();
				record.put("identifyTime", data.getLongValue("createTime"));
				record.put("identifyResult", score >= PASS_MARK ? 1 : 0);
				record.put("liveResult", data.getJSONArray("aliveData").getJSONObject(0).getIntValue("result"));
				records.computeIfAbsent(idCard, k -> new ArrayList<>()).add(record);
			}
		} else if (fnId.equals("getIdentifyList")) {
			List<JSONObject> list = new ArrayList<>(records(data.getString("idCard")));
			list.sort((a, b) -> Long.compare(b.getLongValue("identifyTime"), a.getLongValue("identifyTime")));
			int size = data.getIntValue("pageSize");
			int from = Math.min(list.size(), (Math.max(data.getIntValue("pageNo"), 1) - 1) * size);
			respData.put("list", list.subList(from, Math.min(list.size(), from + size)));
		} else {
			error = "不支持的功能";
		}
		JSONObject out = new JSONObject();
		out.put("respCode", error == null ? 0 : 1);
		out.put("isReUpload", 0);
		out.put("respMsg", error == null ? "成功" : error);
		out.put("respData", respData);
		JSONObject reply = new JSONObject();
		reply.put("fnId", fnId);
		reply.put("data", out);
		answer(ex, 200, reply.toString());
	}

	private void upload(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String idCard = form.get("sfzhm");
		byte[] picture;
		try {
			picture = Base64.getMimeDecoder().decode(form.getOrDefault("dataImage", ""));
		} catch (IllegalArgumentException e) {
			picture = null;
		}
		if (idCard == null || idCard.isEmpty() || picture == null || grey(picture) == null) {
			answer(ex, 400, "bad upload");
		} else {
			addPerson(idCard, picture);
			answer(ex, 200, "ok");
		}
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** 1 - the mean grey difference of both pictures at 16x16; -1 when one can't be decoded */
	static float similarity(byte[] a, byte[] b) {
		BufferedImage ga = grey(a), gb = grey(b);
		if (ga == null || gb == null) {
			return -1;
		}
		long diff = 0;
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				diff += Math.abs((ga.getRGB(x, y) & 0xff) - (gb.getRGB(x, y) & 0xff));
			}
		}
		return 1 - diff / (255f * 256);
	}

	private static BufferedImage grey(byte[] picture) {
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(picture));
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			return null;
		}
		BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, 16, 16, null);
		g.dispose();
		return small;
	}
}
