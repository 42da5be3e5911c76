/*
 * Stand-in for a FastDFS server (tracker and storage at once), for the tests and the example.
 * One loopback port, one group (group1), the files held in memory. It answers only the commands
 * that fastdfs-client-java 1.30 sends for the jobs of IIpuFastDfs. Not a FastDFS implementation.
 */
package fastdfs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class FastDfsServer implements Closeable {
    static final String GROUP = "group1";
    static final byte RESP = 100, QUIT = 82, ENOENT = 2, EINVAL = 22;

    private final ServerSocket serverSocket;
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final long startTime = now();
    private volatile long lastSourceUpdate;

    public FastDfsServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        FastDfsServer server = new FastDfsServer(args.length > 0 ? Integer.parseInt(args[0]) : 22122).start();
        System.out.println("FastDFS stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public FastDfsServer start() {
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    daemon(() -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return this;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "fastdfs-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** several requests on one connection, until QUIT or the client closes it */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[10];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException eof) {
                    return;
                }
                byte[] body = new byte[(int) ByteBuffer.wrap(header).getLong()];
                in.readFully(body);
                if (header[8] == QUIT) {
                    return;
                }
                byte status = 0;
                byte[] reply;
                try {
                    reply = handle(header[8], ByteBuffer.wrap(body), s);
                } catch (Errno e) {
                    status = e.code;
                    reply = new byte[0];
                }
                out.write(ByteBuffer.allocate(10 + reply.length).putLong(reply.length).put(RESP).put(status).put(reply).array());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private byte[] handle(byte cmd, ByteBuffer body, Socket socket) throws Errno {
        String ip = socket.getLocalAddress().getHostAddress();
        switch (cmd) {
            case 111: // active test
                return new byte[0];
            case 91: // list groups
                return groupStat();
            case 92: // list storages
                checkGroup(body);
                return storageStat(ip);
            case 101: // query store without group
            case 104: // query store with group
                if (cmd == 104) {
                    checkGroup(body);
                }
                return ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed(ip, 15)).putLong(getPort()).put((byte) 0).array();
            case 102: // query fetch
            case 103: // query update
                checkGroup(body);
                return ByteBuffer.allocate(39).put(fixed(GROUP, 16)).put(fixed(ip, 15)).putLong(getPort()).array();
            case 11:
                return upload(body, socket.getLocalAddress().getAddress());
            case 13:
                return setMetadata(body);
            case 14:
                return download(body);
            case 12: // delete
                checkGroup(body);
                if (files.remove(text(body, body.remaining())) == null) {
                    throw new Errno(ENOENT);
                }
                lastSourceUpdate = now();
                return new byte[0];
            default:
                throw new Errno(EINVAL);
        }
    }

    private byte[] upload(ByteBuffer body, byte[] ip) throws Errno {
        body.get(); // store path index
        byte[] content = new byte[(int) body.getLong()];
        String ext = text(body, 6);
        if (!ext.matches("[\\w.-]*")) { // as FastDFS, letters, digits, '_', '-' and '.' only
            throw new Errno(EINVAL);
        }
        body.get(content);
        CRC32 crc32 = new CRC32();
        crc32.update(content);
        // as FastDFS names a file: its source ip, create time, size and crc32 are in the name itself
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(20)
                .put(ip).putInt((int) now()).putLong(content.length).putInt((int) crc32.getValue()).array());
        String name;
        do {
            long seq = sequence.getAndIncrement();
            StringBuilder sb = new StringBuilder(String.format("M00/%02X/%02X/", seq >> 8 & 0xFF, seq & 0xFF)).append(id);
            for (int i = ext.isEmpty() ? 7 : 6 - ext.length(); i > 0; i--) {
                sb.append(ThreadLocalRandom.current().nextInt(10));
            }
            name = ext.isEmpty() ? sb.toString() : sb.append('.').append(ext).toString();
        } while (files.putIfAbsent(name, new StoredFile(content)) != null);
        lastSourceUpdate = now();
        byte[] bName = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(16 + bName.length).put(fixed(GROUP, 16)).put(bName).array();
    }

    private byte[] setMetadata(ByteBuffer body) throws Errno {
        int nameLength = (int) body.getLong();
        int metaLength = (int) body.getLong();
        byte flag = body.get();
        checkGroup(body);
        Map<String, String> metadata = stored(text(body, nameLength)).metadata;
        if (flag == 'O') {
            metadata.clear();
        }
        for (String record : text(body, metaLength).split("\u0001")) {
            String[] field = record.split("\u0002", 2);
            if (!record.isEmpty()) {
                metadata.put(field[0], field.length > 1 ? field[1] : "");
            }
        }
        return new byte[0];
    }

    private byte[] download(ByteBuffer body) throws Errno {
        long offset = body.getLong();
        long length = body.getLong();
        checkGroup(body);
        byte[] content = stored(text(body, body.remaining())).content;
        if (offset < 0 || length < 0 || offset + length > content.length) {
            throw new Errno(EINVAL);
        }
        return Arrays.copyOfRange(content, (int) offset, length == 0 ? content.length : (int) (offset + length));
    }

    private byte[] groupStat() {
        return ByteBuffer.allocate(105).put(fixed(GROUP, 17)).putLong(totalMB()).putLong(freeMB()).putLong(0)
                .putLong(1).putLong(getPort()).putLong(0).putLong(1).putLong(0).putLong(1).putLong(256).putLong(0).array();
    }

    private byte[] storageStat(String ip) {
        ByteBuffer stat = ByteBuffer.allocate(612).put((byte) 7) // ACTIVE
                .put(fixed(ip, 16)).put(fixed(ip, 16)).put(new byte[128]).put(new byte[16]).put(fixed("6.06", 6))
                .putLong(startTime).putLong(startTime).putLong(totalMB()).putLong(freeMB())
                .putLong(0).putLong(1).putLong(256).putLong(0).putLong(getPort()).putLong(0);
        stat.position(stat.position() + 3 * 4 + 38 * 8); // connection counts and operation counters
        return stat.putLong(lastSourceUpdate).putLong(0).putLong(0).putLong(now()).put((byte) 0).array();
    }

    private long totalMB() {
        return Runtime.getRuntime().maxMemory() >> 20;
    }

    private long freeMB() {
        long used = 0;
        for (StoredFile file : files.values()) {
            used += file.content.length;
        }
        return (Runtime.getRuntime().maxMemory() - used) >> 20;
    }

    private StoredFile stored(String name) throws Errno {
        StoredFile file = files.get(name);
        if (file == null) {
            throw new Errno(ENOENT);
        }
        return file;
    }

    private static void checkGroup(ByteBuffer body) throws Errno {
        if (!GROUP.equals(text(body, 16))) {
            throw new Errno(ENOENT);
        }
    }

    private static String text(ByteBuffer body, int length) {
        byte[] bytes = new byte[length];
        body.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static byte[] fixed(String text, int length) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static class StoredFile {
        final byte[] content;
        final Map<String, String> metadata = new ConcurrentHashMap<>();

        StoredFile(byte[] content) {
            this.content = content;
        }
    }

    private static class Errno extends Exception {
        private static final long serialVersionUID = 1L;
        final byte code;

        Errno(byte code) {
            this.code = code;
        }
    }
}
