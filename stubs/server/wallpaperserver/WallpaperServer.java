/*
 * Stand-in for the wallpaper server of the app's maker, which can't be had. A small HTTP server on
 * the JDK's com.sun.net.httpserver that serves one folder:
 *   /wallpapers.json  the list WallpapersListFetchTask reads (Count, Version, Wallpapers: Name,
 *                     ImageUrl, Thumb), computed from the folder's images
 *   /thumb/<file>     a scaled-down PNG thumbnail of an image
 *   /<file>           any file of the folder as it is (images, the launcher and wallpaper APKs)
 * Start: java stubs/server/wallpaperserver/WallpaperServer.java <folder> [port, default 8321]
 */
package wallpaperserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class WallpaperServer {
    public static final int DEFAULT_PORT = 8321;
    private static final int VERSION = 1;
    private static final int THUMB_SIZE = 200;

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/wallpapers.json")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            reply(exchange, 200, "application/json", listJson(folder, base).getBytes("UTF-8"));
        } else if (path.startsWith("/thumb/")) {
            File file = fileOf(folder, path.substring("/thumb/".length()));
            BufferedImage image = file == null ? null : ImageIO.read(file);
            if (image == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                reply(exchange, 200, "image/png", thumbnail(image));
            }
        } else {
            File file = fileOf(folder, path.substring(1));
            if (file == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                String type = Files.probeContentType(file.toPath());
                reply(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** The folder's images, by file name, and the JSON that lists them. */
    static String listJson(File folder, String base) throws IOException {
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && ImageIO.read(file) != null) {
                    names.add(file.getName());
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"Count\":" + names.size() + ",\"Version\":" + VERSION + ",\"Wallpapers\":[");
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String path = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            json.append(i > 0 ? "," : "")
                    .append("{\"Name\":\"").append(escape(title))
                    .append("\",\"ImageUrl\":\"").append(escape(base + path))
                    .append("\",\"Thumb\":\"").append(escape(base + "thumb/" + path)).append("\"}");
        }
        return json.append("]}").toString();
    }

    private static byte[] thumbnail(BufferedImage image) throws IOException {
        double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumb.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    /** A plain file directly in the folder, or null. */
    private static File fileOf(File folder, String name) {
        File file = new File(folder, name);
        return !name.isEmpty() && !name.contains("/") && file.isFile() ? file : null;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(new File(args[0]), port);
        System.out.println("Wallpaper server on http://localhost:" + port + "/ serving " + args[0]);
    }
}
