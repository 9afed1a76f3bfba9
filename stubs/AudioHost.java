/*
 * Every request goes through handle on a cached thread pool, and the exchange is always closed
 * afterwards. Only files with one of four known audio extensions are visible, sorted by name. The
 * first of them is what /stream loops and what the status reports as its title. /stream updates
 * the listener counts that /7.html reports, under the instance lock. The peak and the set of
 * unique addresses never go down.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the app talks to: the host of remote audio files, podcast feed
 * hosts and SHOUTcast live-stream servers. Serves a folder of audio files on localhost:
 * /files/&lt;name&gt;, /feed.xml (RSS 2.0 built from the folder), /stream (the first file in a loop)
 * and /7.html (SHOUTcast v1 status from the open /stream connections).
 * Run: java stubs/AudioHost.java [port, 8765] [folder, stubs/media]; settings:
 * -Daudiohost.maxListeners (32) and -Daudiohost.bitrate (kbit/s, 128; also paces /stream).
 */
public final class AudioHost
{
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final int port;
    private final int maxListeners = Integer.getInteger("audiohost.maxListeners", 32);
    private final int bitrate = Integer.getInteger("audiohost.bitrate", 128);
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int listeners;
    private int peakListeners;

    private AudioHost(int port, File folder) throws IOException
    {
        this.folder = folder;
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try
            {
                handle(exchange);
            }
            finally
            {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static AudioHost start(int port, File folder) throws IOException
    {
        return new AudioHost(port, folder);
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/"))
        {
            File file = audioFile(path.substring("/files/".length()));
            if (file == null)
            {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        }
        else if (path.equals("/feed.xml"))
            send(exchange, 200, "application/rss+xml; charset=utf-8", feed(exchange.getRequestHeaders().getFirst("Host")));
        else if (path.equals("/stream"))
            stream(exchange);
        else if (path.equals("/7.html"))
        {
            String status;
            synchronized (this)
            {
                status = listeners + "," + (audioFiles().isEmpty() ? 0 : 1) + "," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + streamTitle();
            }
            send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
        }
        else
            send(exchange, 404, "text/plain", "not found");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private String feed(String host)
    {
        String origin = "http://" + (host != null ? host : "localhost:" + port);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        xml.append("<title>").append(escape(folder.getName())).append("</title>\n");
        xml.append("<link>").append(origin).append("/feed.xml</link>\n");
        xml.append("<description>Audio files of ").append(escape(folder.getName())).append("</description>\n");
        for (File file : audioFiles())
        {
            String name = escape(file.getName());
            xml.append("<item><title>").append(escape(title(file))).append("</title>")
                    .append("<description>").append(name).append(", ").append(file.length()).append(" bytes</description>")
                    .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>")
                    .append("<enclosure url=\"").append(origin).append("/files/").append(name).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(file.getName())).append("\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        List<File> files = audioFiles();
        synchronized (this)
        {
            if (files.isEmpty() || listeners >= maxListeners)
            {
                send(exchange, files.isEmpty() ? 404 : 503, "text/plain", files.isEmpty() ? "nothing to stream" : "server full");
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[bitrate * 1000 / 8 / 4];
            while (!Thread.currentThread().isInterrupted())
            {
                try (InputStream in = new FileInputStream(files.get(0)))
                {
                    for (int n; (n = in.read(buffer)) > 0; )
                    {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(n * 8L / bitrate);
                    }
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener went away or the host stopped
        }
        finally
        {
            synchronized (this)
            {
                listeners--;
            }
        }
    }

    private String streamTitle()
    {
        List<File> files = audioFiles();
        return files.isEmpty() ? "" : title(files.get(0));
    }

    private List<File> audioFiles()
    {
        List<File> files = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all != null)
            for (File file : all)
                if (file.isFile() && contentType(file.getName()) != null)
                    files.add(file);
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private File audioFile(String name)
    {
        for (File file : audioFiles())
            if (file.getName().equals(name))
                return file;
        return null;
    }

    private static String title(File file)
    {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String contentType(String name)
    {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        List<String> types = Arrays.asList("mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav", "m4a", "audio/mp4");
        int i = types.indexOf(extension);
        return i >= 0 && i % 2 == 0 ? types.get(i + 1) : null;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("AudioHost serving " + folder + " on http://localhost:" + port + "/");
    }
}
