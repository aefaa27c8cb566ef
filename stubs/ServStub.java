package com.evdalix.app.ent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;

/**
 * App服务器的替身（服务器本身不在本仓库中）：只在127.0.0.1上监听，回应App读取的/app/下的请求。
 * 数据目录：appInfo.txt（sysCode、sysName、appVerCode）、messages.txt（每行：消息id;职员id;标题）及可下载的文件。
 * 运行：java stubs/ServStub.java <端口> <数据目录>
 */
public class ServStub {

	public static HttpServer start(int port, final File dataDir) throws IOException {
		HttpServer serv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serv.createContext("/app/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/app/".length());
			byte[] body;
			Properties info = new Properties();
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(dataDir, "appInfo.txt")), StandardCharsets.UTF_8)) {
				info.load(reader);
			}
			if (name.equals("GetAppInfo.ihtm")) {
				// 有效期总是到昨天为止
				body = ("{\"appVerCode\":" + info.getProperty("appVerCode") + ",\"sysName\":" + quote(info.getProperty("sysName"))
						+ ",\"sysCode\":" + quote(info.getProperty("sysCode")) + ",\"updateEnd\":\"" + LocalDate.now().minusDays(1) + "\"}\n").getBytes(StandardCharsets.UTF_8);
			} else if (name.equals("GetMessCoun.ihtm")) {
				String stafId = exchange.getRequestURI().getQuery().replaceFirst(".*staf_id=([^&]*).*", "$1");
				int msgCoun = 0;
				long lastMsgId = 0;
				String lastMsgTitl = "";
				List<String> lines = Files.readAllLines(new File(dataDir, "messages.txt").toPath(), StandardCharsets.UTF_8);
				for (String line : lines) {
					String[] cols = line.split(";", 3);
					if (cols.length == 3 && cols[1].equals(stafId)) {
						msgCoun++;
						if (Long.parseLong(cols[0]) > lastMsgId) {
							lastMsgId = Long.parseLong(cols[0]);
							lastMsgTitl = cols[2];
						}
					}
				}
				body = ("{\"verCode\":" + info.getProperty("appVerCode") + ",\"sysCode\":" + quote(info.getProperty("sysCode")) + ",\"msgCoun\":" + msgCoun
						+ ",\"lastMsgId\":" + lastMsgId + ",\"lastMsgTitl\":" + quote(lastMsgTitl) + "}\n").getBytes(StandardCharsets.UTF_8);
			} else {
				File file = new File(dataDir, name);
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				body = Files.readAllBytes(file.toPath());
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		serv.start();
		return serv;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ServStub listening on 127.0.0.1:" + args[0]);
	}

}
